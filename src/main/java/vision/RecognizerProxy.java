/*
 * Proxy of a legacy text recognizer (call 1 recognizes a frame, call 2 releases it).
 */
package vision;

import android.os.IBinder;

import binder.NativeRecognizer;

public final class RecognizerProxy extends NativeRecognizer {
    public RecognizerProxy(IBinder remote) {
        super(remote, "com.google.android.gms.vision.text.internal.client.INativeTextRecognizer", 0);
    }
}

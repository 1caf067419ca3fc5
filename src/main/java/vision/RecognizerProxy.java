/*
 * Proxy of a legacy text recognizer (call 1 recognizes a frame, call 2 releases it).
 */
package vision;

import android.os.IBinder;

import binder.BaseProxy;

public final class RecognizerProxy extends BaseProxy {
    public RecognizerProxy(IBinder remote) {
        super(remote, "com.google.android.gms.vision.text.internal.client.INativeTextRecognizer", 0);
    }
}

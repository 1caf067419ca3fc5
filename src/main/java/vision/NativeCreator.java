/*
 * The legacy vision module's text recognizer creator interface
 * (com.google.android.gms.vision.text.internal.client.INativeTextRecognizerCreator).
 */
package vision;

import android.os.IInterface;

public interface NativeCreator extends IInterface {
}

/*
 * The legacy vision module's text recognizer creator interface
 * (com.google.android.gms.vision.text.internal.client.INativeTextRecognizerCreator).
 */
package vision;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface NativeCreator extends IInterface {
    // The recognizer made from the wrapped Context and the options, or null while the module
    // cannot make one.
    RecognizerProxy create(IObjectWrapper context, RecognizerOptions options) throws RemoteException;
}

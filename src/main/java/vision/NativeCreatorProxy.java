/*
 * Proxy of the legacy vision module's text recognizer creator: call 1 sends the wrapped Context and
 * the options and gives back the recognizer's binder, or null while the module cannot make one.
 */
package vision;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class NativeCreatorProxy extends BaseProxy implements NativeCreator {
    public NativeCreatorProxy(IBinder remote, String descriptor, int kind) {
        super(remote, descriptor, kind);
    }

    public RecognizerProxy create(IObjectWrapper context, RecognizerOptions options) throws RemoteException {
        Parcel data = createParcel();
        data.writeStrongBinder(context.asBinder());
        data.writeInt(1);
        options.writeToParcel(data, 0);
        Parcel reply = transact(data, 1);
        IBinder recognizer = reply.readStrongBinder();
        reply.recycle();
        return recognizer == null ? null : new RecognizerProxy(recognizer);
    }
}

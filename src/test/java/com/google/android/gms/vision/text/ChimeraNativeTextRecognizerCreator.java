/*
 * Registers itself under the text recognizer creator descriptor. create() returns a
 * RecognizerProxy over a Binder that, for any transaction code, checks the recognizer descriptor,
 * unwraps the bitmap from the first strong binder in the data into the static field, and replies
 * with no exception and a count of zero. No text is ever found.
 */
package com.google.android.gms.vision.text;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import vision.NativeCreator;
import vision.RecognizerOptions;
import vision.RecognizerProxy;

// The in-process recognizer creator of the app's own vision module: its recognizer keeps the
// bitmap it is sent and finds no text (LegacyTextDelegateTest)
public class ChimeraNativeTextRecognizerCreator extends Binder implements NativeCreator {
    /**
     * Static so a test can read it after the bitmap has passed through binder calls. Each
     * transaction overwrites it, and nothing clears it.
     */
    public static Bitmap received;

    public ChimeraNativeTextRecognizerCreator() {
        // attachInterface makes queryLocalInterface with this descriptor return this object, so
        // callers in the same process get it directly instead of a remote proxy.
        attachInterface(this, "com.google.android.gms.vision.text.internal.client.INativeTextRecognizerCreator");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public RecognizerProxy create(IObjectWrapper context, RecognizerOptions options) {
        return new RecognizerProxy(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface throws SecurityException if the parcel was written for another
                // interface token.
                data.enforceInterface("com.google.android.gms.vision.text.internal.client.INativeTextRecognizer");
                // The transaction code is not checked, so every call is handled as a recognize
                // request carrying a wrapped Bitmap.
                received = (Bitmap) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                // no text lines
                reply.writeInt(0);
                return true;
            }
        });
    }
}

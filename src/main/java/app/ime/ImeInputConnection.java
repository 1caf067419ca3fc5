/*
 * Intercepts IME content commits and offers them to ImeCommitCallback first, forwarding to the
 * wrapped connection only when the callback reports them unhandled.
 */
package app.ime;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.inputmethod.InputContentInfoCompat;

/**
 * An {@link InputConnectionWrapper} that passes committed content to
 * {@link ImeCommitCallback#onCommitContent(InputContentInfoCompat, int, Bundle)} before the wrapped connection.
 */
public final class ImeInputConnection extends InputConnectionWrapper {

    public final ImeCommitCallback callback;
    public ImeInputConnection(InputConnection target, ImeCommitCallback callback) {
        // Passing false makes the wrapped target fixed for this wrapper's lifetime.
        super(target, false);

        this.callback = callback;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // The info is wrapped only on API 25 and up when it is non-null; otherwise the callback
        // receives null.
        final InputContentInfoCompat inputContentInfoCompat = inputContentInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                ? InputContentInfoCompat.wrap(inputContentInfo)
                : null;

        if (callback.onCommitContent(inputContentInfoCompat, flags, opts)) {
            return true;
        }

        // Reached when the callback returns false, including after a failed permission request.
        return super.commitContent(inputContentInfo, flags, opts);
    }

}

/*
 * Shows a message dialog with an OK button that runs the given listener, and a Cancel button when
 * a cancel listener is given.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogHelper {
    public static AlertDialog showDialog(Activity activity, String title, String message,
            DialogInterface.OnClickListener cancelListener, boolean cancelable,
            DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("OK", okListener);
        if (cancelListener != null) {
            builder.setNegativeButton("Cancel", cancelListener);
        }
        return builder.show();
    }
}

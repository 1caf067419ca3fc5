/*
 * When the info dialog is cancelled the app goes to the background; the server keeps running.
 */
package renmeren;

import android.content.DialogInterface;

public final class DialogCancelHandler implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public DialogCancelHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.moveTaskToBack(true);
    }
}

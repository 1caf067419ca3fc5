/*
 * Clicks on the info dialog's controls: 0 updates the licence on the worker thread (the label
 * shows the result), 1 asks whether to exit and then stops the server (DialogClickListener 1),
 * 2 opens the "Appear on top" permission screen (DialogClickListener 0), 3 dismisses the dialog
 * and sends the app to the background.
 */
package renmeren;

import android.view.View;

import util.DialogHelper;

public final class ClickHandler implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public ClickHandler(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                activity.workerHandler.post(activity::refreshLicenseInfo);
                break;
            case 1:
                DialogHelper.showDialog(activity, "Exit", "Stop the server and exit?", null, true,
                        new DialogClickListener(activity, 1));
                break;
            case 2:
                new DialogClickListener(activity, 0).onClick(activity.infoDialog, 0);
                break;
            default:
                activity.infoDialog.dismiss();
                activity.moveTaskToBack(true);
                break;
        }
    }
}

/*
 * Cancelling SettingActivity's dialog (back) leaves the settings as they were.
 */
package renmeren;

import android.app.Activity;
import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final SettingActivity activity;

    public CancelListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}

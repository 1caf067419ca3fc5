/*
 * SettingActivity's OK (mode 0) saves the port field under "wsport" and returns RESULT_OK, so
 * MainActivity restarts the server on it; Cancel (mode 1) returns RESULT_CANCELED.
 */
package renmeren;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

public final class PortClickListener implements View.OnClickListener {
    public final SettingActivity activity;
    public final EditText portText;
    public final int mode;

    public PortClickListener(SettingActivity activity, EditText portText, int mode) {
        this.activity = activity;
        this.portText = portText;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        if (mode == 0) {
            activity.port = portText.getText().toString();
            activity.prefs.edit().putString("wsport", activity.port).apply();
            activity.setResult(Activity.RESULT_OK);
        } else {
            activity.setResult(Activity.RESULT_CANCELED);
        }
        activity.dialog.dismiss();
        activity.finish();
    }
}

/*
 * Click listener whose kind picks the job: 3 is SettingActivity's Clear button, which asks before
 * deleting the HTML logs (DialogClickListener's log mode).
 */
package app.reader.handler;

import android.view.View;

import renmeren.DialogClickListener;
import renmeren.SettingActivity;
import util.DialogHelper;

public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public ClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        SettingActivity activity = (SettingActivity) owner;
        DialogHelper.showDialog(activity, "Clear Log", "Delete the log files?", null, true,
                new DialogClickListener(activity, 2));
    }
}

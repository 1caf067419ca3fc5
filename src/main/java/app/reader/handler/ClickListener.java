/*
 * Click listener whose kind picks the job: 3 is SettingActivity's Clear button, which asks before
 * deleting the HTML logs (DialogClickListener's log mode); 4 is the reader picker's footer (ScanTask
 * code 7): the footer shows when a scan found no reader, and a click scans again with the scanner's
 * last flags (ScanTask code 6).
 */
package app.reader.handler;

import android.view.View;

import app.bluetooth.scan.ScanTask;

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
        if (kind == 4) {
            new ScanTask(((ScanTask) owner).owner, 6).run();
            return;
        }
        SettingActivity activity = (SettingActivity) owner;
        DialogHelper.showDialog(activity, "Clear Log", "Delete the log files?", null, true,
                new DialogClickListener(activity, 2));
    }
}

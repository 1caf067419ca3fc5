/*
 * Click listener of the reader picker's footer (ScanTask code 7, kind 4): the footer shows when a
 * scan found no reader, and a click scans again with the scanner's last flags (ScanTask code 6).
 */
package app.reader.handler;

import android.view.View;

import app.bluetooth.scan.ScanTask;

public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final ScanTask task;

    public ClickListener(int kind, ScanTask task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        new ScanTask(task.owner, 6).run();
    }
}

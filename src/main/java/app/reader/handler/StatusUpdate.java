/*
 * Runs on the UI thread after a licence refresh: kind 3 puts the licence text on the info
 * dialog's label.
 */
package app.reader.handler;

import renmeren.MainActivity;

public final class StatusUpdate implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final String[] info;

    public StatusUpdate(MainActivity activity, int kind, String[] info) {
        this.activity = activity;
        this.kind = kind;
        this.info = info;
    }

    @Override
    public void run() {
        if (activity.licenseText != null) {
            activity.licenseText.setText("License Info: " + info[0]);
        }
    }
}

/*
 * Ends a camera scan that has read no MRZ when its Timeout runs out. On the UI thread it does what
 * the capture screen's button of the same action does (CancelClickListener): result -262, the
 * "MRZCameraPA" broadcast, finish.
 */
package events;

import java.util.TimerTask;

import app.mrz.ui.CancelClickListener;
import rd.palib.ui.CaptureActivity;

public final class CaptureTimeoutTask extends TimerTask {
    public final int action;
    public final CaptureActivity activity;

    public CaptureTimeoutTask(int action, CaptureActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.runOnUiThread(() -> {
            // A scan that has already finished with its result is left as it is.
            if (!this.activity.isFinishing()) {
                new CancelClickListener(this.activity, this.action).onClick(null);
            }
        });
    }
}

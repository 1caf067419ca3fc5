/*
 * Handles a cancel tap on the capture screen by setting result -262 on the activity, broadcasting
 * the same code with the mrz1Enabled flag, and finishing the activity.
 */
package app.mrz.ui;

import broadcast.BroadcastSender;

import android.content.Intent;
import android.view.View;

import rd.palib.ui.CaptureActivity;

public final class CancelClickListener implements View.OnClickListener {
    public final CaptureActivity activity;
    public final int action;

    public CancelClickListener(CaptureActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Both branches do the same work, so the action value passed at construction does not
        // change the outcome.
        switch (action) {
            case 0 -> {
                activity.setResult(-262);
                Intent intent = new Intent("MRZCameraPA");
                intent.putExtra("ReturnCode", -262);
                intent.putExtra("mrz1Enable", activity.mrz1Enabled);
                // setResult is called before finish so the -262 code is delivered with the
                // activity's result.
                BroadcastSender.instance.sendBroadcast(intent);
                activity.finish();
            }
            default -> {
                activity.setResult(-262);
                Intent intent = new Intent("MRZCameraPA");
                intent.putExtra("ReturnCode", -262);
                intent.putExtra("mrz1Enable", activity.mrz1Enabled);
                BroadcastSender.instance.sendBroadcast(intent);
                activity.finish();
            }
        }


    }
}

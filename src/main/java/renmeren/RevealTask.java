/*
 * Mode 0 (a result has gone out) ends the blink of MainActivity's onlineText; any other mode (a
 * request came in) makes it visible and starts its blinkAnimator.
 */
package renmeren;

import android.view.View;

public final class RevealTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public RevealTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.blinkAnimator.end();
                break;
            default:
                this.activity.onlineText.setVisibility(View.VISIBLE);
                this.activity.blinkAnimator.start();
                break;
        }

    }
}

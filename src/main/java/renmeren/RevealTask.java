/*
 * Makes MainActivity's onlineText visible and starts its blinkAnimator. Every mode value takes the
 * same path.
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
                this.activity.onlineText.setVisibility(View.VISIBLE);
                this.activity.blinkAnimator.start();
                break;
            default:
                this.activity.onlineText.setVisibility(View.VISIBLE);
                this.activity.blinkAnimator.start();
                break;
        }

    }
}

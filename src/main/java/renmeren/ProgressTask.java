/*
 * Timer task that moves a read's progress on by one step per run and reports it for the request's
 * seq. Built from the worker handler it reports a card read: mode 0 an ID card ("ReadingProgress"),
 * mode 1 a bank card ("BCReadingProgress"). Built from MainActivity it reports a chip read
 * ("PPReadingProgress") whatever its variant. Progress stops short of 100, which the read itself
 * sends when it ends; the task then cancels itself.
 */
package renmeren;

import android.content.Intent;

import app.reader.handler.ReaderMessageHandler;

import java.util.TimerTask;

public final class ProgressTask extends TimerTask {
    public final MainActivity activity;
    public final int seq;
    public final int mode;
    public final boolean cardRead;

    public ProgressTask(MainActivity activity, int seq, int mode) {
        this.activity = activity;
        this.seq = seq;
        this.mode = mode;
        this.cardRead = false;
    }

    public ProgressTask(ReaderMessageHandler handler, int seq, int mode) {
        this.activity = (MainActivity) handler.target;
        this.seq = seq;
        this.mode = mode;
        this.cardRead = true;
    }

    @Override
    public void run() {
        if (activity.progressValue >= 99) {
            if (activity.progressValue >= 100) {
                cancel();
            }
            return;
        }
        activity.progressValue++;
        if (!cardRead) {
            activity.sendChipProgress(seq);
        } else if (mode == 0) {
            MainActivity.sendReadingProgress(activity, seq);
        } else {
            Intent intent = new Intent("IDW_ServiceR");
            intent.putExtra("action", "BCReadingProgress");
            intent.putExtra("Progress", activity.progressValue);
            intent.putExtra("seq", seq);
            intent.putExtra("Status", 0);
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
        }
    }
}

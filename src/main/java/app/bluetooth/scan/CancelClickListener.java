/*
 * Stops all scanning when a dialog button bound to this listener is clicked. Both modes set
 * foundAny, stop discovery, clear every pending handler task and stop the terminal scan. Any mode
 * other than 0 also sets cancelled before doing the rest.
 */
package app.bluetooth.scan;

import android.content.DialogInterface;
import android.util.Log;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ReaderScanner owner;

    public CancelClickListener(ReaderScanner owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                owner.foundAny = true;
                ReaderScanner.stopDiscovery(owner);
                // Passing null removes every queued callback and message on this handler, not only
                // the two named below.
                owner.handler.removeCallbacksAndMessages(null);
                owner.handler.removeCallbacks(owner.timeoutTask);
                owner.handler.removeCallbacks(owner.scanTimeout);
                owner.terminalManager.stopScan();
                Log.d("ACS", "stopScanACS");
                break;
            default:
                owner.cancelled = true;
                owner.foundAny = true;
                ReaderScanner.stopDiscovery(owner);
                owner.handler.removeCallbacksAndMessages(null);
                owner.handler.removeCallbacks(owner.timeoutTask);
                owner.handler.removeCallbacks(owner.scanTimeout);
                owner.terminalManager.stopScan();
                Log.d("ACS", "stopScanACS");
                break;
        }
    }
}

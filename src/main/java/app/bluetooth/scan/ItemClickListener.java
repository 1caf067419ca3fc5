/*
 * Handles clicks in the reader picker built by ScanTask code 7. Mode 0 is a list pick: which is
 * the row index into readers, and that reader's model key becomes preferredReader before discovery
 * stops. Mode 1 is the Close button, and mode 2 (the default branch) is Cancel, which also sets
 * cancelled. Both buttons set foundAny, stop discovery, clear every queued handler task and
 * stop the terminal scan.
 */
package app.bluetooth.scan;

import app.card.ReaderInfo;

import android.content.DialogInterface;
import android.util.Log;

public final class ItemClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ScanTask owner;

    public ItemClickListener(ScanTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // Assumes the list rows follow the order of readers; an index past its end throws
                // IndexOutOfBoundsException.
                owner.owner.preferredReader = ((ReaderInfo) owner.owner.readers.get(which)).getModelKey();
                ReaderScanner.stopDiscovery(owner.owner);
                break;
            case 1:
                owner.owner.foundAny = true;
                ReaderScanner.stopDiscovery(owner.owner);
                owner.owner.handler.removeCallbacksAndMessages(null);
                owner.owner.handler.removeCallbacks(owner.owner.timeoutTask);
                owner.owner.handler.removeCallbacks(owner.owner.scanTimeout);
                owner.owner.terminalManager.stopScan();
                Log.d("ACS", "stopScanACS");
                break;
            default:
                owner.owner.cancelled = true;
                owner.owner.foundAny = true;
                ReaderScanner.stopDiscovery(owner.owner);
                owner.owner.handler.removeCallbacksAndMessages(null);
                owner.owner.handler.removeCallbacks(owner.owner.timeoutTask);
                owner.owner.handler.removeCallbacks(owner.owner.scanTimeout);
                owner.owner.terminalManager.stopScan();
                Log.d("ACS", "stopScanACS");
                break;
        }
    }
}

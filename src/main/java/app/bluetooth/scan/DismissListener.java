/*
 * Tears down scanning when a dialog closes and then reports results. Because owner is typed as
 * Object, the mode decides the cast: 0 expects a ReaderScanner, and any other mode expects a
 * ScanTask and works on its owner. A mismatch throws ClassCastException. Both paths set foundAny,
 * stop discovery, clear the handler queue, stop the terminal scan and call notifyResults.
 */
package app.bluetooth.scan;

import android.content.DialogInterface;
import android.util.Log;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final Object owner;

    public DismissListener(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (mode) {
            case 0:
                ReaderScanner reader = (ReaderScanner) owner;
                reader.foundAny = true;
                ReaderScanner.stopDiscovery(reader);
                reader.handler.removeCallbacksAndMessages(null);
                reader.handler.removeCallbacks(reader.timeoutTask);
                reader.handler.removeCallbacks(reader.scanTimeout);
                reader.terminalManager.stopScan();
                Log.d("ACS", "stopScanACS");
                // notifyResults runs last, after every scan source has stopped.
                reader.notifyResults();
                break;
            default:
                ScanTask task = (ScanTask) owner;
                task.owner.foundAny = true;
                ReaderScanner.stopDiscovery(task.owner);
                task.owner.handler.removeCallbacksAndMessages(null);
                task.owner.handler.removeCallbacks(task.owner.timeoutTask);
                task.owner.handler.removeCallbacks(task.owner.scanTimeout);
                task.owner.terminalManager.stopScan();
                Log.d("ACS", "stopScanACS");
                task.owner.notifyResults();
                break;
        }
    }
}

/*
 * Receives each terminal found by the terminal manager's scan and passes it to the activity's UI
 * thread, wrapped with code 28, so handling never runs on the callback thread.
 */
package app.bluetooth.scan;

import com.obvario.smartcardio.BluetoothTerminalManager;

import emv.reader.RunnableWrapper;

import javax.smartcardio.CardTerminal;

public final class TerminalScanListener implements BluetoothTerminalManager.TerminalScanCallback {
    public final ReaderScanner owner;

    public TerminalScanListener(ReaderScanner owner) {
        this.owner = owner;
    }

    @Override
    public final void onScan(final CardTerminal terminal) {
        owner.activity.runOnUiThread(new RunnableWrapper(this, 28, terminal));
    }
}

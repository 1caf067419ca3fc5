/*
 * Runnable that runs a task for an owner, picked by kind. Kind 25: runs a task of
 * LegacyTextDelegate's serial queue, then tells the delegate to finish it, so the next one starts.
 * Kind 28 (on the UI thread, for a TerminalScanListener): lists a card terminal that the terminal
 * scan found as a type 4 reader, once per terminal name; with auto-select the scan stops there and
 * the result is reported (or the dialog closed after 500 ms).
 */
package emv.reader;

import android.os.Handler;

import app.bluetooth.scan.ReaderScanner;
import app.bluetooth.scan.ScanTask;
import app.bluetooth.scan.TerminalScanListener;
import app.card.ReaderInfo;
import app.card.ReaderItem;

import javax.smartcardio.CardTerminal;

import recognition.TextRecognizer;

import renmeren.R;

public final class RunnableWrapper implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object task;

    public RunnableWrapper(Object owner, Runnable task, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.task = task;
    }

    public RunnableWrapper(Object owner, int kind, Object task) {
        this.kind = kind;
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        if (kind == 28) {
            ReaderScanner scanner = ((TerminalScanListener) this.owner).owner;
            CardTerminal terminal = (CardTerminal) this.task;
            if (scanner.foundNames.contains(terminal.getName())) {
                return;
            }
            ReaderInfo readerInfo = new ReaderInfo(terminal, scanner.readerCategory, scanner.readerKey);
            scanner.readers.add(readerInfo);
            scanner.readerAdapter.setNotifyOnChange(false);
            scanner.readerItems.add(new ReaderItem(readerInfo.getModelKey(), R.mipmap.ic_reader_ble));
            scanner.readerAdapter.setNotifyOnChange(true);
            scanner.readerAdapter.notifyDataSetChanged();
            scanner.foundNames.add(terminal.getName());
            if (scanner.autoSelect) {
                scanner.terminalManager.stopScan();
                scanner.foundAny = true;
                if (scanner.showDialog) {
                    new Handler().postDelayed(new ScanTask(scanner, 0), 500);
                } else {
                    scanner.notifyResults();
                }
            }
            return;
        }
        try {
            ((Runnable) this.task).run();
        } finally {
            ((TextRecognizer) this.owner).finish();
        }
    }
}

/*
 * Runs a list or dialog update for the ReaderScanner held in the receiver's target field. Modes 0
 * to 2 all refresh the list adapter so new entries appear. Any other mode dismisses the dialog,
 * and only when dialog mode is on and the dialog exists. A target of any other type throws
 * ClassCastException.
 */
package app.bluetooth.scan;

import app.reader.handler.MultiReceiver;

public final class NotifyAdapterTask implements Runnable {
    public final int mode;
    public final MultiReceiver owner;

    public NotifyAdapterTask(MultiReceiver owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ReaderScanner scheduler = (ReaderScanner) owner.target;
                scheduler.readerAdapter.notifyDataSetChanged();
                break;
            case 1:
                ReaderScanner reader = (ReaderScanner) owner.target;
                reader.readerAdapter.notifyDataSetChanged();
                break;
            case 2:
                ReaderScanner diag = (ReaderScanner) owner.target;
                diag.readerAdapter.notifyDataSetChanged();
                break;
            default:
                ReaderScanner list = (ReaderScanner) owner.target;
                if (list.showDialog) {
                    if (list.dialog != null) {
                        list.dialog.dismiss();
                    }
                }
                break;
        }
    }
}

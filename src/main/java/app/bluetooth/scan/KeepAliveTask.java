/*
 * Sends a periodic keep-alive to a locked reader from a worker loop that runs for as long as
 * readerLocked stays true. Mode 0 uses thirdReaderDriver, and every other mode uses
 * fourthReaderDriver.
 */
package app.bluetooth.scan;

import app.card.ReaderInfo;

public final class KeepAliveTask implements Runnable {
    public final int mode;
    public final ReaderScanner owner;
    public final ReaderInfo card;

    public KeepAliveTask(ReaderScanner owner, ReaderInfo card, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.card = card;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                while (owner.readerLocked) {
                    try {
                        // Waits 175 seconds between rounds, so the loop can end up to 175 seconds
                        // after the lock is released.
                        Thread.sleep(175000);
                        // readerLocked is checked again after the sleep, because it may have been
                        // cleared meanwhile. A busy reader skips that round rather than waiting.
                        if (!owner.busy) {
                            if (owner.readerLocked) {
                                ReaderScanner.thirdReaderDriver.keepAlive(card);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop goes on and ends only when
                        // readerLocked turns false.
                        e.printStackTrace();
                    }
                }
                break;
            default:
                while (owner.readerLocked) {
                    try {
                        Thread.sleep(175000);
                        if (!owner.busy) {
                            if (owner.readerLocked) {
                                ReaderScanner.fourthReaderDriver.keepAlive(card);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
}

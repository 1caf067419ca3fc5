/*
 * Runnable that runs a task for an owner, picked by kind. Kind 25: runs a task of
 * LegacyTextDelegate's serial queue, then tells the delegate to finish it, so the next one starts.
 */
package emv.reader;

import recognition.TextRecognizer;

public final class RunnableWrapper implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object task;

    public RunnableWrapper(Object owner, Runnable task, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            ((Runnable) this.task).run();
        } finally {
            ((TextRecognizer) this.owner).finish();
        }
    }
}

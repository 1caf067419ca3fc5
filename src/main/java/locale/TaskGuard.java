/*
 * Holds one Task, runs it when the guard closes, and runs a task set after closing right away.
 * close() marks the guard closed only once and runs the task outside the lock while running is
 * true. setTask() waits for that run to end, so the task is never swapped mid-run.
 */
package locale;

public final class TaskGuard {

    public Task task;
    public boolean running;
    public boolean closed;

    public final void close() {
        Task t;
        synchronized (this) {
            if (closed)
                return;
            closed = true;
            running = true;
            t = task;
        }
        try {
            if (t != null) {
                t.run();
            }
        } finally {
            synchronized (this) {
                running = false;
                notifyAll();
            }
        }
    }

    public final void setTask(Task t) {
        synchronized (this) {
            while (running) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // interrupts are ignored; keep waiting until close() has finished
                }
            }
            // Setting the same task again does nothing, so it is never run a second time through
            // this path.
            if (task == t) {
                return;
            }
            task = t;
            if (!closed || t == null) {
                return;
            }
        }
        t.run();
    }
}

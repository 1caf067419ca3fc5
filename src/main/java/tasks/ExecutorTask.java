/*
 * A task waiting in LegacyTextDelegate's serial queue, with the executor it is to run on.
 */
package tasks;

import java.util.concurrent.Executor;

public final class ExecutorTask {
    public final Executor executor;
    public final Runnable runnable;

    public ExecutorTask(Executor executor, Runnable runnable) {
        this.executor = executor;
        this.runnable = runnable;
    }
}

/*
 * Bundles a tag string, a GreedyScheduler called scheduler, a RunnableScheduler called clock and a
 * raw HashMap of pending entries that the constructor starts empty.
 */
package app.tracker;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.background.greedy.GreedyScheduler;

import java.util.HashMap;

public final class DelayedWorkTracker {


    public static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    public final HashMap pending;

    public final GreedyScheduler scheduler;
    public final RunnableScheduler clock;

    public DelayedWorkTracker(GreedyScheduler scheduler, RunnableScheduler clock) {
        this.scheduler = scheduler;
        this.clock = clock;
        this.pending = new HashMap<>();
    }

}

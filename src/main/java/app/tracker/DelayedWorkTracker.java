/*
 * Bundles a tag string, an ActiveAuthInfo called scheduler, a Clock and a raw HashMap of pending
 * entries that the constructor starts empty.
 */
package app.tracker;

import app.logging.TagUtil;
import app.time.Clock;

import java.util.HashMap;

public final class DelayedWorkTracker {


    public static final String TAG = TagUtil.tag("DelayedWorkTracker");

    public final HashMap pending;

    public final ActiveAuthInfo scheduler;
    public final Clock clock;

    public DelayedWorkTracker(ActiveAuthInfo scheduler, Clock clock) {
        this.scheduler = scheduler;
        this.clock = clock;
        this.pending = new HashMap<>();
    }

}

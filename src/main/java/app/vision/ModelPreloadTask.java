/*
 * Stateless Callable shared through INSTANCE. Its call only reads MobileVisionBase's logger and
 * returns null, so a task built from it completes with no value.
 */
package app.vision;

import client.MobileVisionLogger;

import java.util.concurrent.Callable;

public final class ModelPreloadTask implements Callable {
    public static final ModelPreloadTask INSTANCE = new ModelPreloadTask();

    @Override
    public final Object call() {
        MobileVisionLogger logger = MobileVisionLogger.MOBILE_VISION_BASE;
        return null;
    }
}

/*
 * Thread factory that wraps the JVM default factory, naming threads connectionLostChecker-1, -2
 * and so on from a counter kept per factory instance, and setting daemon status from the
 * constructor flag.
 */
package app.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory
    implements ThreadFactory
{

    public NamedThreadFactory(boolean daemon)
    {
        namePrefix = "connectionLostChecker";
        this.daemon = daemon;
    }

    @Override
    public final Thread newThread(Runnable runnable)
    {
        Thread thread = defaultFactory.newThread(runnable);
        thread.setDaemon(daemon);
        thread.setName(namePrefix + "-" + threadCounter.getAndIncrement());
        return thread;
    }

    public final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    public final AtomicInteger threadCounter = new AtomicInteger(1);
    public final String namePrefix;
    public final boolean daemon;
}

/*
 * Callback with a single no-argument method, stored and run by TaskGuard.
 */
package locale;

public interface Task {
    void run();
}

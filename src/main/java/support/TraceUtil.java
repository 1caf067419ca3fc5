/*
 * Looked up before the trace flags are read. Nothing in this app turns tracing on, so there is
 * nothing to load.
 */
package support;

public final class TraceUtil {
    public static void prepare() {
    }
}

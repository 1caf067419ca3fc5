/*
 * Trace mode read before a detector run; 0: nothing sets it.
 */
package support;

public final class TraceFlags {
    public static int mode;
}

/*
 * Trace mode read before a detector run (vision-common's flag is R8-renamed); 0: nothing sets it.
 */
package support;

public final class TraceFlags {
    public static int mode;
}

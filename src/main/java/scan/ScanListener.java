/*
 * Marks the reader library's result callback (WrappedState, whose set* methods take the results).
 */
package scan;

public interface ScanListener {
}

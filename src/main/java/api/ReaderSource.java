/*
 * Marks the object that a reader session reads the card through.
 */
package api;

public interface ReaderSource {
}

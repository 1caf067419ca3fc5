/*
 * Starts a StringBuilder with the given text, for the MRZ parsers that join field values.
 */
package util;

public final class MrzTextUtil {
    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }
}

/*
 * Appends filler to MRZ text, as the composite check digits put '<' in place of a moved digit.
 */
package util;

public final class Padding {
    public static String append(String text, String filler) {
        return text.concat(filler);
    }
}

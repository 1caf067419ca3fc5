/*
 * Joins text pieces for log and display strings.
 */
package text;

public final class MessageFormat {
    public static String concat(StringBuilder prefix, int number, String suffix) {
        return prefix.append(number).append(suffix).toString();
    }
}

/*
 * Message text helpers: each joins a prefix or a started StringBuilder with the values that follow,
 * in order, e.g. concat("Error ", 5) gives "Error 5".
 */
package app.format;

public final class MessageFormat {

    /**
     * A null value is written as "null" by string concatenation, e.g. concat("Error ", null) gives
     * "Error null".
     */
    public static String concat(String text, Object value) {
        return text + value;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    public static String concat(String first, int value, String third) {
        return first + value + third;
    }

    /**
     * Appends to the caller's builder itself, so the builder keeps value and suffix afterwards; a
     * second call on the same builder adds to that text.
     */
    public static String concat(StringBuilder builder, Object value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    /**
     * The int is boxed and appended as an Object, so concatInt(new StringBuilder("n="), 7, ";")
     * gives "n=7;".
     */
    public static String concatInt(StringBuilder builder, int value, String suffix) {
        return concat(builder, value, suffix);
    }

    public static String appendAll(StringBuilder builder, String value, String suffix) {
        return concat(builder, value, suffix);
    }

    public static String join(StringBuilder builder, String value, String suffix) {
        return concat(builder, value, suffix);
    }

    /**
     * Gives the same result as withNumber for every input.
     */
    public static String format(String text, int value) {
        return text + value;
    }

    public static String withNumber(String text, int value) {
        return text + value;
    }
}

/*
 * Immutable pair of a status message and a numeric code; note that the constructor takes the
 * message first.
 */
package app.card;

public final class Status2 {
    public final int    code;
    public final String message;

    public Status2(String message, int code) {
        this.code    = code;
        this.message = message;
    }
}

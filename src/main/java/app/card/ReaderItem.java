/*
 * A row of the reader picker: the reader's model key as message and the mipmap of its connection
 * as code; note that the constructor takes the message first.
 */
package app.card;

public final class ReaderItem {
    public final int    code;
    public final String message;

    public ReaderItem(String message, int code) {
        this.code    = code;
        this.message = message;
    }
}

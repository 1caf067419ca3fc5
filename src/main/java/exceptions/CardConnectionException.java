package exceptions;

/** The connection to the card was lost or could not be made. */
public class CardConnectionException extends RuntimeException {
    public CardConnectionException(String message) {
        super(message);
    }
}

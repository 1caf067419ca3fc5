package exceptions;

/** An APDU could not be sent to the card or got no answer. */
public class CardTransmitException extends RuntimeException {
    public CardTransmitException(String message) {
        super(message);
    }
}

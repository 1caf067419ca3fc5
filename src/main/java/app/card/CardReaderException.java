/*
 * Reader and card failure with a message, thrown by the USB, CCID and passport readers.
 * Unchecked: PassportReader and CardHandle throw and catch it where no throws clause names it.
 */
package app.card;

public class CardReaderException extends RuntimeException {
    public CardReaderException(String message) {
        super(message);
    }
}

/*
 * Reader and card failure with a message, thrown by the USB, CCID and passport readers.
 * Unchecked: PassportReader and CardHandle throw and catch it where no throws clause names it.
 */
package app.card;

public class CardException2 extends RuntimeException {
    public CardException2(String message) {
        super(message);
    }
}

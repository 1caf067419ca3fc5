/*
 * Whether a reader session starts with the card powered (thick) or not (thin).
 */
package api;

public enum CardType {
    TYPE_THICK,
    TYPE_THIN
}

/*
 * What the answer to reset (ATR) of the card in a USB reader says: the interface bytes TA, TB, TC
 * and TD of up to seven levels, the historical bytes and their count, the protocol that TD1 names
 * (0 for T=0, 1 for T=1) and the IFSC for T=1. reader.usb.CardReader fills it at power-on.
 */
package app.card;

public final class CardState {
    public StateSlot[][] interfaceBytes;
    public byte[] historicalBytes;
    public int historicalLength;
    public int protocol;
    public int ifsc;
}

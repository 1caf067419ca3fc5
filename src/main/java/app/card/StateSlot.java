/*
 * One interface byte of an ATR: its value, and whether the ATR holds it.
 */
package app.card;

public final class StateSlot {
    public byte value;
    public boolean present;
}

/*
 * The card-terminal (type 4) connection of AcsReaderSession: the terminal manager, the terminal
 * chosen from its scan, the card connected on it and whether the connection is up. The card is
 * read with CardReaderLink's APDUs over its basic channel; the reader's identity is the terminal's
 * serial number (GATT characteristic 0x2A25), "-3" when the terminal can't be reached.
 */
package app.card;

import com.obvario.smartcardio.BluetoothCard;
import com.obvario.smartcardio.BluetoothTerminalManager;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;

public final class AcsConnection extends CardReaderLink {
    public BluetoothTerminalManager manager;
    public CardTerminal terminal;
    public BluetoothCard card;
    public boolean connected;

    @Override
    protected final byte[] exchange(byte[] apdu) {
        try {
            return card.getBasicChannel().transmit(new CommandAPDU(apdu)).getBytes();
        } catch (CardException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public final boolean isReady() {
        return connected && card != null;
    }

    /** Connects the card again. */
    @Override
    public final void reset() {
        try {
            card = (BluetoothCard) terminal.connect("*");
        } catch (CardException | RuntimeException e) {
        }
    }

    /** 0 with a card, 3 without one, 0xFF01 without a terminal. */
    @Override
    public final int getStatus() {
        try {
            return terminal == null ? 0xFF01 : terminal.isCardPresent() ? 0 : 3;
        } catch (CardException e) {
            return 0xFF01;
        }
    }

    @Override
    public final String getName2() {
        return terminal == null ? "" : terminal.getName();
    }

    @Override
    public final String getSerial() {
        return getName2();
    }

    /** The reader type: 4 card terminal. */
    @Override
    public final int getRetryCount() {
        return 4;
    }

    @Override
    public final void disconnect() {
        if (manager != null) {
            manager.disconnect(terminal);
        }
        card = null;
        connected = false;
    }

    @Override
    public final String describeRequest(ReaderInfo info) {
        try {
            return card.getDeviceInfo(getName2(), 0x2A25, 1000L);
        } catch (CardException | RuntimeException e) {
            return "-3";
        }
    }

    @Override
    public final String formatRequest(ReaderInfo info) {
        return getName2();
    }
}

/*
 * Drives a Bluetooth card terminal (the type 4 driver): connect connects the card in the terminal
 * through the terminal manager (connection) and loads it through ReaderDriver.load; keepAlive asks
 * the terminal whether a card is present. reader is the card reader of the last AcsReaderSession
 * made; readBytes gives the photo.
 */
package app.card;

import android.app.Activity;

import com.obvario.smartcardio.BluetoothCard;
import com.obvario.smartcardio.BluetoothTerminalManager;

import javax.smartcardio.CardException;

public final class AcsReaderSession extends ReaderDriver {
    public static CardReader reader = null;
    public static final AcsConnection connection = new AcsConnection();

    public AcsReaderSession(Activity act, String serial, String token) {
        super(act, serial, token);
        reader = new CardReader(serial);
    }

    /** 0 when the card is loaded, -3 when the terminal or its card can't be reached. */
    public final int connect(ReaderInfo info, BluetoothTerminalManager manager) {
        connection.manager = manager;
        connection.terminal = info.cardTerminal;
        try {
            connection.card = (BluetoothCard) info.cardTerminal.connect("*");
        } catch (CardException e) {
            return -3;
        }
        connection.connected = true;
        return load(reader, connection, info);
    }

    public final void keepAlive(ReaderInfo info) {
        try {
            connection.terminal.isCardPresent();
        } catch (CardException e) {
        }
    }

    /** The value part of the card info for an S-text key. */
    public final String resolveCode(String key) {
        return parseResponse(reader, key);
    }

    public static byte[] readBytes() {
        return readStreamBytes(reader);
    }
}

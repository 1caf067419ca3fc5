/*
 * Drives a classic Bluetooth card reader (the type 2 driver): connect opens the RFCOMM link to the
 * reader (connection) and loads the card through ReaderDriver.load. reader is the card reader of
 * the last BluetoothReaderSession made; readBytes gives the photo.
 */
package app.card;

import android.app.Activity;

public final class BluetoothReaderSession extends ReaderDriver {
    public static CardReader reader = null;
    public static final BluetoothCardReader connection = new BluetoothCardReader();

    public BluetoothReaderSession(Activity act, String serial, String token) {
        super(act, serial, token);
        reader = new CardReader(serial);
    }

    /** 0 when the card is loaded, -3 when the reader can't be reached. */
    public final int connect(ReaderInfo info) {
        return connection.connect(info.bluetoothDevice) ? load(reader, connection, info) : -3;
    }

    /** The value part of the card info for an S-text key. */
    public final String resolveCode(String key) {
        return parseResponse(reader, key);
    }

    public static byte[] readBytes() {
        return readStreamBytes(reader);
    }
}

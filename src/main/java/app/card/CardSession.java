/*
 * Drives a card reader over Bluetooth LE (the type 3 driver). The constructor fetches the shared
 * LicenseConfig and replaces the static CardReader. connectDevice attaches the shared
 * BluetoothLeCardReader link and loads the card through ReaderDriver.load. Most state is static, so
 * the latest CardSession decides what readStreamBytes and resolveCode read. Results are small
 * negative codes: -2 load failed, -3 connect refused, -11 connect threw, -4 not ready, -6 no match.
 */
package app.card;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Card reader session over a Bluetooth link.
 */
public final class CardSession extends ReaderDriver {

    /**
     * Every CardSession constructor replaces this. It is null until the first session exists, and
     * the static methods then throw NullPointerException.
     */
    public static CardReader session = null;
    /**
     * One Bluetooth link shared by all sessions, created once when the class loads.
     */
    public static final BluetoothLeCardReader link;

    static {
        // Makes sure Bootstrap is initialized before the link is created
        Object bootstrap = Bootstrap.instance;
        link = new BluetoothLeCardReader();
    }

    public CardSession(Activity act, String serial, String token) {
        super(act, serial, token);
        session  = new CardReader(serial);
    }

    public static byte[] readStreamBytes() {
        return readStreamBytes(session);
    }

    /** The value part of the card info for an S-text key (parseResponse). */
    public final String resolveCode(String response) {
        return parseResponse(session, response);
    }

    /** Keeps the Bluetooth LE link busy: asks the reader for its serial number. */
    public final void keepAlive(ReaderInfo cmd) {
        link.describeRequest(cmd);
    }

    /**
     * Connects the shared link to cmd's device and loads the card, returning 0 on success. If the
     * link is already bound to the same address and that device reports connected, the method only
     * formats the request and returns 0.
     */
    public final int connectDevice(ReaderInfo cmd) {
        Activity activity = this.activity;
        BluetoothLeCardReader bt = link;

        // Disconnect from previous device if needed
        BluetoothDevice boundDevice = bt.device;
        if (boundDevice != null) {
            BluetoothDevice currentDevice;
            boolean sameAddress;
            boolean connected = false;

            currentDevice = boundDevice;
            // Compares Bluetooth addresses, so cmd.bluetoothDevice must be non-null.
            sameAddress   = currentDevice.getAddress().contentEquals(
                    cmd.bluetoothDevice.getAddress());

            if (sameAddress) {
                try {
                    // BluetoothDevice.isConnected is reached by reflection; any failure here
                    // becomes IllegalStateException instead of a status code.
                    Method isConnectedMethod =
                            boundDevice.getClass().getMethod("isConnected");
                    connected = ((Boolean) isConnectedMethod.invoke(boundDevice)).booleanValue();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }

                if (connected) {
                    session.channel.formatRequest(
                            cmd);

                    return 0;
                }
            } else {
                // For a different device, loadCard runs with no link and no command, and then the
                // link is closed.
                session.loadCard(
                        null, null,
                        config.useLocalPath,
                        config.getLibraryPath(),
                        config.deviceTag);
            }

            // Reached for a different address, or for the same address when that device is not
            // connected.
            bt.close();
        }

        int status = 0;
        boolean  connectResult;
        try {
            // A false result gives -3 and an exception gives -11, both before any card load.
            connectResult = bt.connect(cmd.bluetoothDevice, activity);
            if (!connectResult) {
                return -3;
            }
        } catch (Exception ex) {
            status = -11;
            return status;
        }

        return load(session, link, cmd);
    }
}

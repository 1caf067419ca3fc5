/*
 * The classic Bluetooth (type 2) reader link of BluetoothReaderSession: an RFCOMM serial-port
 * socket to the reader, and session, the reader.usb.CardReader that runs the vendor's Card over the
 * socket's streams. close drops the session and closes the socket.
 */
package app.card;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import reader.usb.CardReader;

import java.io.IOException;
import java.util.UUID;

public final class BluetoothCardReader {
    /** The serial port profile. */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothSocket socket;
    public CardReader session;

    /** Opens the serial port of device; false when it cannot be reached. */
    public final boolean connect(BluetoothDevice device) {
        close();
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            session = new CardReader(socket.getInputStream(), socket.getOutputStream());
            return true;
        } catch (IOException | SecurityException e) {
            close();
            return false;
        }
    }

    public final void close() {
        session = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }
    }
}

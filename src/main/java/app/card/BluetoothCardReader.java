/*
 * The classic Bluetooth (type 2) reader link of BluetoothReaderSession: an RFCOMM serial-port
 * socket to the reader, and cardReader, the reader.usb.CardReader that runs the vendor's Card over
 * the socket's streams; the card is read with CardReaderLink's APDUs. close drops the reader and
 * closes the socket.
 */
package app.card;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.drarivia.reader.devicecontrol.Card;

import reader.usb.CardReader;

import java.io.IOException;
import java.util.UUID;

public final class BluetoothCardReader extends CardReaderLink {
    /** The serial port profile. */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothSocket socket;

    /** Opens the serial port of device and powers on its card; false when it cannot be reached. */
    public final boolean connect(BluetoothDevice device) {
        close();
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            cardReader = new CardReader(socket.getInputStream(), socket.getOutputStream());
            reset();
            return true;
        } catch (IOException | SecurityException e) {
            close();
            return false;
        }
    }

    public final void close() {
        cardReader = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }
    }

    /** Powers the card on. */
    @Override
    public final void reset() {
        try {
            if (((Card) cardReader.reader).PowerOn() == 0) {
                cardReader.poweredOn = true;
            }
        } catch (RuntimeException e) {
        }
    }

    /** 0 with a powered card, 3 without one, 0xFF01 without a reader. */
    @Override
    public final int getStatus() {
        return cardReader == null ? 0xFF01 : cardReader.poweredOn ? 0 : 3;
    }

    @Override
    public final String getName2() {
        return socket == null ? "" : socket.getRemoteDevice().getName();
    }

    @Override
    public final String getSerial() {
        return socket == null ? "" : socket.getRemoteDevice().getAddress();
    }

    /** The reader type: 2 classic Bluetooth. */
    @Override
    public final int getRetryCount() {
        return 2;
    }

    @Override
    public final void disconnect() {
        close();
    }
}

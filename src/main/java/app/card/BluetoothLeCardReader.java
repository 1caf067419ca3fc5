/*
 * The Bluetooth LE reader link of CardSession: a ReaderDevice over the vendor's FTReader SDK,
 * reached through an app.core.ReaderSession that addresses the reader by the device's name.
 * connect powers on the card in the reader; the card is then read with CardReaderLink's APDUs.
 * Reader identity is the reader's serial number in hex.
 */
package app.card;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import app.codec.FrameCodec;
import app.core.ReaderSession;
import app.reader.ReaderException;

import com.ftsafe.readerScheme.FTException;
import com.ftsafe.readerScheme.FTReader;

import java.util.Arrays;

public final class BluetoothLeCardReader extends CardReaderLink {
    public BluetoothDevice device;
    public ReaderSession session;

    /**
     * Opens the reader of that device and powers on its card; false when the SDK refuses, e.g.
     * when no reader of that name is in range.
     */
    public final boolean connect(BluetoothDevice device, Activity activity) {
        ReaderSession readerSession = new ReaderSession();
        readerSession.reader = new FTReader(activity);
        readerSession.device = device;
        try {
            readerSession.powerOn();
        } catch (ReaderException e) {
            return false;
        }
        this.device = device;
        this.session = readerSession;
        return true;
    }

    public final void close() {
        session = null;
        device = null;
    }

    /** Sends one APDU through the SDK; the answer with its status word, or null when it fails. */
    @Override
    protected final byte[] exchange(byte[] apdu) {
        byte[] back = new byte[257];
        int[] length = new int[1];
        try {
            session.transceive(apdu, length, back);
        } catch (ReaderException e) {
            return null;
        }
        return Arrays.copyOf(back, length[0]);
    }

    @Override
    public final boolean isReady() {
        return session != null && session.powerOn;
    }

    /** Powers the card on again. */
    @Override
    public final void reset() {
        if (session != null) {
            try {
                session.powerOn();
            } catch (ReaderException e) {
                session.powerOn = false;
            }
        }
    }

    /** 0 with a powered card, 2 without one, 0xFF01 without a reader. */
    @Override
    public final int getStatus() {
        return session == null ? 0xFF01 : session.powerOn ? 0 : 2;
    }

    @Override
    public final String getName2() {
        return device == null ? "" : device.getName();
    }

    @Override
    public final String getSerial() {
        return device == null ? "" : device.getAddress();
    }

    /** Reader kind 3, for which the reader licence is checked. */
    @Override
    public final int getRetryCount() {
        return 3;
    }

    @Override
    public final void disconnect() {
        close();
    }

    /** The reader's serial number as hex pairs, "" when the SDK cannot give it. */
    @Override
    public final String describeRequest(ReaderInfo info) {
        try {
            byte[] serial = ((FTReader) session.reader).readerGetSerialNumber(device.getName());
            return FrameCodec.bytesToString(serial.length, serial);
        } catch (FTException | RuntimeException e) {
            return "";
        }
    }

    /** Binds info to this link's device and gives its name. */
    @Override
    public final String formatRequest(ReaderInfo info) {
        info.bluetoothDevice = device;
        return getName2();
    }
}

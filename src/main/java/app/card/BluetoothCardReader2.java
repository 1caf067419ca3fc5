/*
 * The Bluetooth LE reader link of CardSession: a ReaderDevice over the vendor's FTReader SDK,
 * reached through an app.core.ReaderSession that addresses the reader by the device's name.
 * connect powers on the card in the reader; the card is then read with APDUs: SELECT by AID, READ
 * BINARY (80 B0 offset, 02 00 length) and GET DATA of the chip's production data (CPLC); a 61xx
 * answer is fetched with GET RESPONSE. Reader identity is the reader's serial number in hex.
 */
package app.card;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import app.codec.FrameCodec;
import app.core.ReaderSession;
import app.reader.ReaderException;

import com.ftsafe.readerScheme.FTException;
import com.ftsafe.readerScheme.FTReader;

import java.util.ArrayList;
import java.util.Arrays;

public final class BluetoothCardReader2 implements ReaderDevice {
    /** Largest READ BINARY chunk. */
    private static final int CHUNK = 255;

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

    /** Sends one APDU; the answer with its status word, or null when the reader fails. */
    private byte[] transmit(byte[] apdu, int responseP2) {
        if (!isReady()) {
            return null;
        }
        byte[] back = new byte[CHUNK + 2];
        int[] length = new int[1];
        try {
            session.transceive(apdu, length, back);
            if (length[0] == 2 && back[0] == 0x61) {
                session.transceive(new byte[]{0x00, (byte) 0xC0, 0x00, (byte) responseP2, back[1]}, length, back);
            }
        } catch (ReaderException e) {
            return null;
        }
        return length[0] < 2 ? null : Arrays.copyOf(back, length[0]);
    }

    private static int statusWord(byte[] answer) {
        return (answer[answer.length - 2] & 0xFF) << 8 | answer[answer.length - 1] & 0xFF;
    }

    @Override
    public final boolean isReady() {
        return session != null && session.powerOn;
    }

    /** 0 when the card is powered, -4 otherwise. */
    @Override
    public final int getMaxLength() {
        return isReady() ? 0 : -4;
    }

    @Override
    public final int getTimeout() {
        return 0;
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

    /** Selects the application aid (hex) and gives the status word; -4 when the reader fails. */
    @Override
    public final int resolveCode(String aid) {
        byte[] id = new byte[aid.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(aid.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] apdu = new byte[5 + id.length];
        apdu[1] = (byte) 0xA4;
        apdu[2] = 0x04;
        apdu[4] = (byte) id.length;
        System.arraycopy(id, 0, apdu, 5, id.length);
        byte[] answer = transmit(apdu, 0);
        return answer == null ? -4 : statusWord(answer);
    }

    /**
     * Reads len bytes from offset in chunks of 255; kind is the GET RESPONSE P2 the card wants.
     * Null when a chunk fails.
     */
    @Override
    public final byte[] transferBulk(int kind, int offset, int len) {
        byte[] data = new byte[len];
        for (int done = 0; done < len; done += CHUNK) {
            int count = Math.min(CHUNK, len - done);
            int at = offset + done;
            byte[] answer = transmit(new byte[]{(byte) 0x80, (byte) 0xB0, (byte) (at >> 8), (byte) at, 0x02, 0x00, (byte) count}, kind);
            if (answer == null || statusWord(answer) != 0x9000 || answer.length - 2 < count) {
                return null;
            }
            System.arraycopy(answer, 0, data, done, count);
        }
        return data;
    }

    /** The card version, the first four bytes. */
    @Override
    public final byte[] readBlock() {
        return transferBulk(0, 0, 4);
    }

    /** The chip's production data (CPLC, GET DATA 9F7F); bytes 13 to 20 number the chip. */
    @Override
    public final byte[] readAll() {
        byte[] answer = transmit(new byte[]{(byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x7F, 0x2D}, 0);
        return answer == null || statusWord(answer) != 0x9000 ? null : Arrays.copyOf(answer, answer.length - 2);
    }

    /** This reader has no firmware frame to give. */
    @Override
    public final byte[] readFrame() {
        return null;
    }

    /** This reader keeps no event list. */
    @Override
    public final ArrayList getEvents() {
        return null;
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

/*
 * The card link of a reader (PermissionWaiter.connection for USB readers): a ReaderDevice over a
 * reader.usb.CardReader, through which the Thai ID card is read with T=0 APDUs: SELECT by AID,
 * READ BINARY (80 B0 offset, 02 00 length) and GET DATA of the chip's production data (CPLC); a 61xx
 * answer is fetched with GET RESPONSE. open opens a USB reader and powers on its card. Status codes
 * are those of the USB reader: 1 card in, 3 no card, 0xFF01 no reader. The Bluetooth links extend
 * it with their own transport.
 */
package app.card;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import reader.usb.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

public class CardReaderLink implements ReaderDevice {
    /** Largest READ BINARY chunk. */
    private static final int CHUNK = 255;

    public CardReader cardReader;

    /** Opens the reader and powers on its card: 0, or -3 when the reader can't be opened, -16 without a card. */
    public final int open(UsbManager usbManager, UsbDevice device) {
        disconnect();
        cardReader = new CardReader(usbManager, device);
        try {
            cardReader.openDevice();
        } catch (CardReaderException e) {
            cardReader = null;
            return -3;
        }
        reset();
        return cardReader.poweredOn ? 0 : -16;
    }

    /** Sends one APDU; the answer with its status word, or null when the reader fails. */
    protected byte[] exchange(byte[] apdu) {
        byte[] back = new byte[512];
        int[] length = {back.length, 0};
        try {
            return cardReader.transmitApdu(apdu.length, apdu, length, back) != 0 ? null : Arrays.copyOf(back, length[0]);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Sends one APDU, fetching a 61xx answer with GET RESPONSE (P2 responseP2); null when the reader fails. */
    private byte[] transmit(byte[] apdu, int responseP2) {
        if (!isReady()) {
            return null;
        }
        byte[] answer = exchange(apdu);
        if (answer != null && answer.length == 2 && answer[0] == 0x61) {
            answer = exchange(new byte[]{0x00, (byte) 0xC0, 0x00, (byte) responseP2, answer[1]});
        }
        return answer == null || answer.length < 2 ? null : answer;
    }

    private static int statusWord(byte[] answer) {
        return (answer[answer.length - 2] & 0xFF) << 8 | answer[answer.length - 1] & 0xFF;
    }

    /** True while the reader is open, with or without a powered card. */
    @Override
    public boolean isReady() {
        return cardReader != null;
    }

    /** 0 when the card is powered, -4 otherwise. */
    @Override
    public final int getMaxLength() {
        return isReady() && cardReader.poweredOn ? 0 : -4;
    }

    @Override
    public final int getTimeout() {
        return 0;
    }

    /** Powers the card on again. */
    @Override
    public void reset() {
        try {
            cardReader.powerOn(1);
        } catch (RuntimeException e) {
        }
    }

    /** The reader's slot status; the card must not be powered (PermissionWaiter.refresh powers it off). */
    @Override
    public int getStatus() {
        return cardReader == null ? 0xFF01 : cardReader.release();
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
    public byte[] readFrame() {
        return null;
    }

    /** This reader keeps no event list. */
    @Override
    public final ArrayList getEvents() {
        return null;
    }

    /** The reader's product name. */
    @Override
    public String getName2() {
        return cardReader == null ? "" : ((UsbTransport) cardReader.reader).productName;
    }

    @Override
    public String getSerial() {
        return cardReader == null ? "" : ((UsbTransport) cardReader.reader).usbDevice.getSerialNumber();
    }

    /** The reader type: 1 USB. */
    @Override
    public int getRetryCount() {
        return 1;
    }

    /** Closes the reader. */
    @Override
    public void disconnect() {
        if (cardReader != null) {
            cardReader.shutdown();
            cardReader = null;
        }
    }

    /** The reader's identity, which also gives info its variant. */
    @Override
    public String describeRequest(ReaderInfo info) {
        return cardReader.readDeviceId(info);
    }

    /** Gives the reader's name. */
    @Override
    public String formatRequest(ReaderInfo info) {
        return getName2();
    }
}

/*
 * Stand-in USB CCID smart-card reader (tests and the launcher only), for the app's Thai ID card path
 * (app.card.UsbTransport, reader.usb.CardReader) and e-passport path (app.reader.CcidReader). One
 * slot, interface 0 of class 0x0B with the CCID class descriptor (short APDU exchange level, automatic
 * voltage, clock, baud rate and PPS, so the host needs no TPDU/T=1 engine), bulk OUT 0x02, bulk IN
 * 0x81 and interrupt IN 0x83. It parses each PC_to_RDR message and answers per CCID 1.1: IccPowerOn
 * (ATR of the card), IccPowerOff, GetSlotStatus, XfrBlock (the APDU goes to the card), SetParameters
 * and Escape (E0 00 00 18 00 reads the firmware text; others are not supported). The card is any
 * Card; with none inserted the slot reports "no ICC present".
 */
package stubs.usb;

import android.hardware.usb.UsbConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class StandInCcidReader extends StandInUsbDevice {
    /** A card in the slot: atr() is asked at each power-on (a cold reset), transmit with each command APDU. */
    public interface Card {
        byte[] atr();

        byte[] transmit(byte[] apdu);
    }

    /** dwFeatures: short APDU level, automatic PPS, baud rate, clock, voltage and configuration from the ATR. */
    public static final int FEATURES = 0x000200BA;
    public static final int MAX_MESSAGE_LENGTH = 271;
    private static final int CMD_NOT_SUPPORTED = 0x00;
    private static final int ICC_MUTE = 0xFE;

    public String firmware = "Stand-in CCID 1.00";
    private Card card;
    private boolean powered;

    public StandInCcidReader(int vendorId, int productId, String manufacturer, String product, String serial) {
        super(vendorId, productId, manufacturer, product, serial);
        ByteBuffer ccid = ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN);
        ccid.put((byte) 54).put((byte) 0x21).putShort((short) 0x0110).put((byte) 0).put((byte) 7).putInt(3)
                .putInt(4000).putInt(4000).put((byte) 0).putInt(10752).putInt(344086).put((byte) 0)
                .putInt(254).putInt(0).putInt(0).putInt(FEATURES).putInt(MAX_MESSAGE_LENGTH)
                .put((byte) 0xFF).put((byte) 0xFF).putShort((short) 0).put((byte) 0).put((byte) 1);
        addInterface(UsbConstants.USB_CLASS_CSCID, 0, 0, ccid.array(),
                endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK),
                endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK),
                endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT));
    }

    public synchronized void insert(Card card) {
        this.card = card;
        powered = false;
    }

    public synchronized void remove() {
        card = null;
        powered = false;
    }

    @Override
    protected void received(byte[] message) {
        if (message.length < 10) {
            return;
        }
        int type = message[0] & 0xFF;
        int length = ByteBuffer.wrap(message, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int replyType = type == 0x62 || type == 0x6F ? 0x80 : type == 0x61 ? 0x82 : type == 0x6B ? 0x83 : 0x81;
        byte[] data = Arrays.copyOfRange(message, 10, message.length);
        byte specific = 0;
        int error = length != data.length ? 1 : message[5] != 0 ? 5 : -1;
        if (error < 0) {
            switch (type) {
                case 0x62: // PC_to_RDR_IccPowerOn, bPowerSelect 0 (automatic) to 3
                    if (card == null) {
                        error = ICC_MUTE;
                    } else if ((message[7] & 0xFF) > 3) {
                        error = 7;
                    } else {
                        data = card.atr();
                        powered = data != null;
                        error = powered ? -1 : ICC_MUTE;
                    }
                    break;
                case 0x63: // PC_to_RDR_IccPowerOff
                    powered = false;
                    break;
                case 0x65: // PC_to_RDR_GetSlotStatus
                    break;
                case 0x6F: // PC_to_RDR_XfrBlock; wLevelParameter is 0 at the short APDU level
                    if (!powered) {
                        error = ICC_MUTE;
                    } else if (message[8] != 0 || message[9] != 0) {
                        error = 8;
                    } else {
                        data = card.transmit(data);
                        error = data == null ? ICC_MUTE : -1;
                    }
                    break;
                case 0x61: // PC_to_RDR_SetParameters: T=0 takes 5 bytes, T=1 7
                    specific = message[7];
                    error = card == null ? ICC_MUTE : specific != 0 && specific != 1 ? 7 : length != (specific == 0 ? 5 : 7) ? 1 : -1;
                    break;
                case 0x6B: // PC_to_RDR_Escape
                    data = escape(data);
                    error = data == null ? CMD_NOT_SUPPORTED : -1;
                    break;
                default:
                    error = CMD_NOT_SUPPORTED;
            }
        }
        if (error >= 0 || type == 0x63 || type == 0x65) {
            data = new byte[0];
        }
        int status = (card == null ? 2 : powered ? 0 : 1) | (error >= 0 ? 0x40 : 0);
        ByteBuffer reply = ByteBuffer.allocate(10 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        reply.put((byte) replyType).putInt(data.length).put(message[5]).put(message[6])
                .put((byte) status).put((byte) Math.max(error, 0)).put(specific).put(data);
        send(reply.array());
    }

    /** Escape commands: E0 00 00 18 00 gives E1 00 00 00, the length and the firmware text. */
    protected byte[] escape(byte[] command) {
        if (!Arrays.equals(command, new byte[]{(byte) 0xE0, 0, 0, 0x18, 0})) {
            return null;
        }
        byte[] text = firmware.getBytes();
        byte[] answer = Arrays.copyOf(new byte[]{(byte) 0xE1, 0, 0, 0, (byte) text.length}, 5 + text.length);
        System.arraycopy(text, 0, answer, 5, text.length);
        return answer;
    }
}

/*
 * Drives a smart card reader through one of two backends, chosen at construction: a USB transport,
 * used for mode 5 and for any mode other than 4, or a stream-based Card object for mode 4. Every
 * switch-based operation branches on that mode. On USB the calls run in this order: openDevice
 * claims the interface and its endpoints, powerOn reads and parses the ATR and negotiates transfer
 * parameters, transmit or transmitApdu carries APDUs, and powerOff and shutdown end the session.
 * The poweredOn flag is the state these steps share: transmitApdu refuses to send while it is
 * false, and release on USB refuses to query while it is true. readDeviceId and buildSession
 * report on the reader without changing its power state.
 */
package reader.usb;

import apdu.ApduResponse;

import app.card.ApduCommand;
import app.card.CardReaderException;
import app.card.CardState;
import app.card.ReaderInfo;
import app.card.HexUtil;
import app.card.StateSlot;
import app.card.UsbTransport;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import util.LookupTables;

import com.drarivia.reader.devicecontrol.Card;

import app.reader.handler.ReaderConfig;

import api.CardReaderApi;
import api.CardType;
import api.ReaderSource;
import api.ConfigWrapper;

import app.format.MessageFormat;

import emv.reader.ReaderSettings;

import session.ReaderSession;

import passport.TextBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import rd.nalib.SerialCheck;

/**
 * Each method casts reader to the backend its mode implies, so a reader of the wrong type for the
 * mode fails with a ClassCastException.
 */
public final class CardReader implements CardReaderApi {

    /**
     * Selects the backend. The switch-based methods treat 4 as a Card and any other value as a
     * UsbTransport; powerOn, openDevice and transmitDirect always cast to UsbTransport.
     */
    public final int mode;
    /**
     * Either a UsbTransport or a Card, held as Object and cast on each call; buildSession also
     * casts it to ReaderSource.
     */
    public final Object reader;
    /**
     * Set true only after a successful powerOn; cleared by powerOff, shutdown, openDevice, and by
     * release in mode 4.
     */
    public boolean poweredOn;
    /** Status word of the last APDU sent through transmit(ApduCommand); its caller sets it. */
    public int lastStatus;

    /**
     * USB backend wrapping the manager and device in a new UsbTransport; openDevice must still run
     * before any transfer.
     */
    public CardReader(UsbManager usbManager, UsbDevice device) {
        mode = 5;
        poweredOn = false;
        this.reader = new UsbTransport(usbManager, device);
    }

    /**
     * Stream backend, mode 4, which hands both streams to a new Card.
     */
    public CardReader(InputStream in, OutputStream out) {
        mode = 4;
        poweredOn = false;
        this.reader = new Card(in, out);
    }

    /**
     * Wraps an existing backend with a given power state and mode; nothing checks that the
     * reader's type matches the mode.
     */
    public CardReader(Object reader, boolean poweredOn, int mode) {
        this.mode = mode;
        this.reader = reader;
        this.poweredOn = poweredOn;
    }

    /**
     * Same as the previous constructor with the first two parameters in the other order.
     */
    public CardReader(boolean poweredOn, Object reader, int mode) {
        this.mode = mode;
        this.poweredOn = poweredOn;
        this.reader = reader;
    }

    /**
     * Powers the card on the USB transport and parses the ATR into a CardState stored on the
     * transport. It then reads the reader's CCID feature word and, when the argument is 1,
     * negotiates transfer parameters. On success it returns 0 and sets poweredOn; any failure
     * throws CardReaderException rather than returning a code.
     */
    public final int powerOn(int mode) throws CardReaderException {
        if (((UsbTransport)this.reader).queryMode() == 2) {
            throw new CardReaderException("card is absent");
        }

        // responseLength[0] receives the reply length; the reply has a 10-byte header, and the ATR
        // follows it.
        byte[] response = new byte[1024];
        int[] responseLength = new int[2];
        int slot = 0;
        // Slots are tried in the order 0, 3, 2, 1; slot keeps the last one tried, which the
        // re-power after a rejected PPS reuses.
        int status = ((UsbTransport)this.reader).powerOn(0, responseLength, response);

        // Try the remaining slots while the reader answers 1001
        if (status == 0x3e9) {
            slot = 3;
            status = ((UsbTransport)this.reader).powerOn(3, responseLength, response);
            if (status == 0x3e9) {
                slot = 2;
                status = ((UsbTransport)this.reader).powerOn(2, responseLength, response);
                if (status == 0x3e9) {
                    slot = 1;
                    status = ((UsbTransport)this.reader).powerOn(1, responseLength, response);
                }
            }
        }

        int result;
        if (status == 0) {
            int length = responseLength[0];
            // A reply of 10 bytes or fewer carries no ATR and ends in result 612.
            if (length > 10) {
                int atrLength = length - 10;
                byte[] atrData = new byte[atrLength];
                System.arraycopy(response, 10, atrData, 0, atrLength);
                CardState state = new CardState();
                // Seven levels of four slots (TA, TB, TC, TD) are preallocated so the parser can
                // index any of them directly.
                state.interfaceBytes = new StateSlot[7][];

                StateSlot slotByte;
                for (int i = 0; i < 7; i++) {
                    state.interfaceBytes[i] = new StateSlot[4];

                    for (int j = 0; j < 4; j++) {
                        state.interfaceBytes[i][j] = new StateSlot();
                    }
                }

                // Fifteen bytes is the most that the 4-bit historical count in T0 can ask for.
                state.historicalBytes = new byte[0xf];
                ((UsbTransport)this.reader).state = state;
                byte[] atrBuffer = new byte[atrLength];
                System.arraycopy(atrData, 0, atrBuffer, 0, atrLength);
                System.arraycopy(atrData, 0, new byte[atrLength], 0, atrLength);
                // atrBuffer[0] is TS and atrBuffer[1] is T0. T0's low nibble is the historical
                // byte count, and its high nibble flags which of TA1 to TD1 follow.
                byte initialByte = atrBuffer[0];
                byte formatByte = atrBuffer[1];
                state.historicalLength = formatByte & 0xf;
                // Shifting a byte sign-extends it, but only the low four bits of indicator are
                // tested below.
                byte indicator = (byte) (formatByte >> 4);
                int level = 0;
                // pos is the index of the last byte consumed, starting at T0; each present
                // interface byte is read with a pre-increment.
                int pos = 1;

                // Parse the interface bytes TA/TB/TC/TD of each level, then the historical bytes
                while (true) {
                    StateSlot[][] levels = state.interfaceBytes;
                    if (pos < atrLength) {
                        // Breaking here also leaves the loop body below, so protocol, IFSC and the
                        // historical bytes are not assigned in state.
                        if (LookupTables.bitCounts[(indicator & 0xf0) >> 4] + pos >= atrLength) {
                            break;
                        }

                        // Bits 1, 2, 4 and 8 of indicator flag TA, TB, TC and TD of the current
                        // level; absent ones are marked not present.
                        if ((indicator & 1) != 0) {
                            pos++;
                            slotByte = levels[level][0];
                            slotByte.value = atrBuffer[pos];
                            slotByte.present = true;
                        } else {
                            levels[level][0].present = false;
                        }

                        if ((indicator & 2) != 0) {
                            pos++;
                            slotByte = levels[level][1];
                            slotByte.value = atrBuffer[pos];
                            slotByte.present = true;
                        } else {
                            levels[level][1].present = false;
                        }

                        if ((indicator & 4) != 0) {
                            pos++;
                            slotByte = levels[level][2];
                            slotByte.value = atrBuffer[pos];
                            slotByte.present = true;
                        } else {
                            levels[level][2].present = false;
                        }

                        // A TD byte's high nibble becomes the indicator for the next level and
                        // level advances, so a chain of TD bytes walks down the levels; without a
                        // TD, the current level is the last.
                        if ((indicator & 8) != 0) {
                            pos++;
                            slotByte = levels[level][3];
                            indicator = (byte) ((slotByte.value = atrBuffer[pos]) >> 4);
                            slotByte.present = true;
                            level++;
                            continue;
                        }
                        levels[level][3].present = false;
                    }

                    // The protocol is the low nibble of TD1, or 0 when TD1 is absent. Example: TD1
                    // 0x81, TD2 0x31 and TA3 0xFE give protocol 1, and level ends at 2. The search
                    // below then finds no TA2 at k=1 and finds TA3 at k=2, so ifsc is 254.
                    StateSlot firstTd = levels[0][3];
                    if (firstTd.present) {
                        state.protocol = firstTd.value & 0xf;
                    } else {
                        state.protocol = 0;
                    }

                    int k;
                    for (k = 1; k <= level; k++) {
                        slotByte = levels[k][0];
                        if (slotByte.present) {
                            state.ifsc = slotByte.value & 0xff;
                            break;
                        }
                    }

                    // No TA was found from level 1 to the last level, so the IFSC falls back to
                    // 32.
                    if (k > level) {
                        state.ifsc = 0x20;
                    }

                    // pos points at the last interface byte, so the historical bytes begin right
                    // after it, for the count taken from T0.
                    int historicalStart = pos + 1;
                    System.arraycopy(atrBuffer, historicalStart, state.historicalBytes, 0, state.historicalLength);
                    int historicalEnd = historicalStart + state.historicalLength;

                    if (historicalEnd < atrLength) {
                        int remaining = atrLength - historicalEnd;
                        System.arraycopy(atrBuffer, historicalEnd, new byte[remaining], 0, remaining);
                    }

                    break;
                }

                // Builds the block passed to setParameters from the stored state. Protocol 1 gets
                // 7 bytes, with TA1 at 0, TB3 at 3 and TA3 at 5. Protocol 0 gets 5 bytes, with TA1
                // at 0. Any other protocol gets null, and bytes with no matching ATR byte stay 0.
                CardState current = ((UsbTransport)this.reader).state;
                int protocol = current.protocol;
                StateSlot[][] levels = current.interfaceBytes;
                byte[] atr;

                if (1 == protocol) {
                    atr = new byte[7];
                    StateSlot firstTa = levels[0][0];
                    if (firstTa.present) {
                        atr[0] = firstTa.value;
                    }

                    StateSlot[] thirdLevel = levels[2];
                    StateSlot thirdTa = thirdLevel[0];
                    if (thirdTa.present) {
                        atr[5] = thirdTa.value;
                    }

                    StateSlot thirdTb = thirdLevel[1];
                    if (thirdTb.present) {
                        atr[3] = thirdTb.value;
                    }
                } else if (protocol == 0) {
                    atr = new byte[5];
                    StateSlot firstTa = levels[0][0];
                    if (firstTa.present) {
                        atr[0] = firstTa.value;
                    }
                } else {
                    atr = null;
                }

                // A second connection is opened only to fetch the raw descriptors, and it is
                // closed straight away.
                UsbDevice device = ((UsbTransport)this.reader).usbDevice;
                UsbDeviceConnection descriptorConnection = ((UsbTransport)this.reader).usbManager.openDevice(device);
                byte[] rawDescriptors = descriptorConnection.getRawDescriptors();
                descriptorConnection.close();
                // The little-endian view lets the multi-byte CCID fields below be read in USB byte
                // order.
                ByteBuffer buffer = ByteBuffer.wrap(rawDescriptors).order(ByteOrder.LITTLE_ENDIAN);
                int interfaceIndex = 0;
                long features = 0L;
                int descriptorLength;
                // Read dwFeatures from the CCID class descriptor that follows a smart card interface
                for (int offset = 18; offset < rawDescriptors.length; offset += descriptorLength) {
                    // Each descriptor starts with its length byte, which the loop adds to reach
                    // the next descriptor; offset 18 skips the device descriptor.
                    descriptorLength = rawDescriptors[offset] & 0xff;
                    // Type 4 is an interface descriptor, and its byte 5 is the interface class.
                    // Class 11 marks a smart card interface, and its fields are read only if the
                    // descriptor right after it has type 33.
                    if ((rawDescriptors[offset + 1] & 0xff) == 4) {
                        if ((rawDescriptors[offset + 5] & 0xff) == 11) {
                            offset += descriptorLength;
                            if (offset < rawDescriptors.length) {
                                descriptorLength = rawDescriptors[offset] & 0xff;
                                if ((rawDescriptors[offset + 1] & 0xff) == 33) {
                                    // Positions the view at the class descriptor and reads its
                                    // fields in order; the fields before dwFeatures add up to 40
                                    // bytes.
                                    ByteBuffer ccidDescriptor = (ByteBuffer) ((Buffer) buffer).position(offset);
                                    ccidDescriptor.get();
                                    ccidDescriptor.get();
                                    ccidDescriptor.getShort();
                                    ccidDescriptor.get();
                                    ccidDescriptor.get();
                                    ccidDescriptor.getInt();
                                    ccidDescriptor.getInt();
                                    ccidDescriptor.getInt();
                                    ccidDescriptor.get();
                                    ccidDescriptor.getInt();
                                    ccidDescriptor.getInt();
                                    ccidDescriptor.get();
                                    ccidDescriptor.getInt();
                                    ccidDescriptor.getInt();
                                    ccidDescriptor.getInt();
                                    // dwFeatures is kept unsigned. If no smart card interface is
                                    // found it stays 0, which maps to ppsMode 2 below.
                                    features = ccidDescriptor.getInt() & 0xffffffffL;
                                    ccidDescriptor.getInt();
                                    ccidDescriptor.get();
                                    ccidDescriptor.get();
                                    ccidDescriptor.getShort();
                                    ccidDescriptor.get();
                                    ccidDescriptor.get();
                                    // A match under interface 0 ends the search. A match under any
                                    // later interface sets features to -99, and the scan
                                    // continues.
                                    if (interfaceIndex == 0) {
                                        break;
                                    }
                                    features = -99L;
                                }
                            }
                        }
                        // Counts every interface descriptor, smart card or not, so only a class
                        // descriptor under the first interface is kept.
                        interfaceIndex++;
                    }
                }

                // Bit 0x80 of dwFeatures: the reader does the PPS exchange itself
                int ppsMode = features == -99L ? 0 : (features & 0x80L) != 0L ? 1 : 2;
                // This mode is the method argument, not the field, so PPS and parameter setting
                // run only for powerOn(1).
                if (mode == 1) {
                    if (ppsMode != 1) {
                        byte[] ppsResponse = new byte[128];
                        int[] ppsLength = new int[1];
                        // ISO 7816-3 PPS request: PPSS 0xFF, then PPS0 with the protocol in its
                        // low nibble and bit 0x10 announcing PPS1, then PPS1 taken from TA1 (0
                        // when TA1 is absent), then a check byte.
                        byte[] pps = {-1, (byte) (((UsbTransport)this.reader).state.protocol | 0x10), atr[0], 0};
                        // The check byte is the XOR of the other three. Example: protocol 1 with
                        // TA1 0x96 gives FF 11 96, and FF^11^96 = 0x78.
                        pps[3] = (byte) (pps[0] ^ pps[1] ^ pps[2]);
                        ((UsbTransport)this.reader).sendPps(pps, ppsResponse, ppsLength);
                        byte[] ppsEcho = new byte[4];
                        // The echo is taken from the last four reply bytes. With fewer than four
                        // bytes, ppsEcho stays all zero and cannot match the request, whose first
                        // byte is 0xFF.
                        int received = ppsLength[0];
                        if (received >= 4) {
                            System.arraycopy(ppsResponse, received - 4, ppsEcho, 0, 4);
                        }

                        // The card did not echo the PPS request: restart and retry with default parameters
                        if (!Arrays.equals(ppsEcho, pps)) {
                            ((UsbTransport)this.reader).powerOff();
                            ((UsbTransport)this.reader).powerOn(slot, responseLength, response);
                            // After the same slot is powered on again, PPS1 becomes 17 and the
                            // check byte is recomputed; atr[0] is set to match, so setParameters
                            // below sends the same value.
                            pps[2] = 17;
                            pps[3] = (byte) (pps[0] ^ pps[1] ^ 0x11);
                            ((UsbTransport)this.reader).sendPps(pps, ppsResponse, ppsLength);
                            atr[0] = 17;
                        }
                    }

                    // For this vendor and product pair with device descriptor byte 13 equal to 5,
                    // parameters are set only when TA1 is not 17. Every other reader gets
                    // setParameters, resent with atr[0] set to 17 when the first call returns 612.
                    if (device.getVendorId() == 2414 && device.getProductId() == 1283 && rawDescriptors[13] == 5) {
                        int ifsc = ((UsbTransport)this.reader).state.ifsc;
                        if (atr[0] != 17) {
                            ((UsbTransport)this.reader).setParameters(atr, atr.length);
                        }
                    } else if (((UsbTransport)this.reader).setParameters(atr, atr.length) == 612) {
                        atr[0] = 17;
                        ((UsbTransport)this.reader).setParameters(atr, atr.length);
                    }
                }

                // result is 0 here whatever the PPS and setParameters calls returned.
                result = 0;
            } else {
                result = 612;
            }
        } else {
            // Also 612 when the last power-on attempt returned a non-zero status.
            result = 612;
        }

        if (result != 0) {
            throw new CardReaderException(MessageFormat.withNumber("Power On Failed =", result));
        }

        // poweredOn is set only on this path; the exceptions above leave it unchanged.
        this.poweredOn = true;
        return result;
    }

    @Override
    public final ReaderSession buildSession() {
        // The power state picks the card type: powered on gives TYPE_THICK, otherwise TYPE_THIN.
        boolean thick = this.poweredOn;
        ReaderSource source = (ReaderSource)this.reader;
        ReaderSettings readerSettings = new ReaderSettings();
        CardType cardType;
        if (thick) {
            cardType = CardType.TYPE_THICK;
        } else {
            cardType = CardType.TYPE_THIN;
        }

        readerSettings.cardType = cardType;
        // The reader must also implement ReaderSource, because it is cast and attached to this
        // config.
        ReaderConfig reader = new ReaderConfig(0xB);
        reader.source = source;
        readerSettings.config = new ConfigWrapper(reader);
        return new ReaderSession(readerSettings, 0);
    }

    /**
     * Sends one APDU through this mode's backend and returns its status code. Both branches first
     * require poweredOn, and fixed error codes are turned into exceptions.
     */
    public final int transmitApdu(int command, byte[] send, int[] send_len, byte[] recv) throws CardReaderException {
        switch (this.mode) {
            default: {
                if (!this.poweredOn) {
                    throw new CardReaderException("Power Off already");
                }
                UsbTransport rdr = (UsbTransport) this.reader;
                int result;
                // Locks on the transport, the same monitor transmitDirect uses, so reading the
                // protocol and sending do not interleave with another thread's transfer.
                synchronized (rdr) {
                    CardState state = rdr.state;
                    int protocol = state.protocol;
                    // Only protocol 0 reaches the USB send. Protocol 1 returns -4, and any other
                    // protocol returns 1, without touching the device.
                    if (protocol == 0) {
                        result = rdr.USBSendDataband(command, send, 1, recv, send_len);
                    } else {
                        result = protocol == 1 ? -4 : 1;
                    }
                }
                // 61442 and 61441 become exceptions; any other code, zero or not, goes back to the
                // caller.
                if (result == 61442) {
                    throw new CardReaderException("receive buffer not enough");
                }
                if (result == 61441) {
                    throw new CardReaderException("trans apdu error");
                }
                return result;
            }
            // Mode 4 delegates to the Card's transApdu without the transport lock.
            case 4: {
                if (!this.poweredOn) {
                    throw new CardReaderException("Power Off already");
                }
                int transApdu = ((Card) this.reader).transApdu(command, send, send_len, recv);
                if (transApdu == 61442) {
                    throw new CardReaderException("receive buffer not enough");
                }
                if (transApdu == 61441) {
                    throw new CardReaderException("trans apdu error");
                }
                // The stream backend also turns code 3 into an absent-card exception.
                if (transApdu == 3) {
                    throw new CardReaderException("card is absent");
                }
                return transApdu;
            }
        }
    }

    /** Sends the command APDU through transmitApdu; the answer's data and status word. */
    public final ApduResponse transmit(ApduCommand command) throws CardReaderException {
        byte[] apdu = command.toBytes();
        byte[] answer = new byte[512];
        // answerLength[0] starts as the buffer size, 512, and after the call holds the reply
        // length; the second element is not read here.
        int[] answerLength = {answer.length, 0};
        int result = transmitApdu(apdu.length, apdu, answerLength, answer);
        // A non-zero code, or a reply too short for a status word, throws with the code in the
        // message.
        if (result != 0 || answerLength[0] < 2) {
            throw new CardReaderException(MessageFormat.withNumber("Transmit Failed =", result));
        }
        // Only the first answerLength[0] bytes of the 512-byte buffer belong to the reply.
        return new ApduResponse(answer, answerLength[0]);
    }

    /**
     * Returns an identifier for the reader. It tries vendor-specific commands first and falls back
     * to the USB serial number string. Mode 4, or finding nothing, gives an empty string. Several
     * paths also call setVariant on commandType.
     */
    public final String readDeviceId(ReaderInfo commandType) {
        String result = "";
        switch (this.mode) {
            default: {
                UsbTransport transport = (UsbTransport) this.reader;
                String deviceId;
                // Vendor 2414 sends the same command 14 for every product. Products 1283 and 1572
                // take the reply through HexUtil.toHex, and the others read it byte by byte as
                // characters.
                if ((transport.usbDevice != null ? transport.usbDevice.getVendorId() : -1) == 2414) {
                    readId:
                    {
                        if (transport.usbDevice == null || transport.usbDevice.getProductId() != 1283) {
                            if (transport.usbDevice == null || transport.usbDevice.getProductId() != 1572) {
                                byte[] idBuffer = new byte[1024];
                                byte[] response = new byte[74];
                                int[] responseLength = new int[2];
                                if (transport.USBSendDataband(14, new byte[]{},
                                        2, response, responseLength) != 0) {
                                    deviceId = "";
                                    break readId;
                                }
                                int length = responseLength[0];
                                // The reply must have bit 0x80 of byte 7 clear and be at least 20
                                // bytes long; the identifier is everything after the 10-byte
                                // header.
                                if (length < 8 || (response[7] & 0x80) != 0 || length < 20) {
                                    deviceId = "";
                                    break readId;
                                }
                                // Each byte is widened to a char, so a 30-byte reply yields 20
                                // characters, later cut to 16.
                                System.arraycopy(response, 10, idBuffer, 0, responseLength[0] = length - 10);
                                deviceId = "";
                                for (int i = 0; i < responseLength[0]; i++) {
                                    deviceId = TextBuilder.of(deviceId).append((char) idBuffer[i]).toString();
                                }
                                break readId;
                            }
                        }

                        byte[] response = new byte[74];
                        int[] responseLength = new int[2];
                        int length;
                        if (transport.USBSendDataband(14, new byte[]{}, 2, response,
                                responseLength) == 0 && (length = responseLength[0]) >= 8 && (response[7] & 0x80) == 0 && length >= 20) {
                            int idLength = length - 10;
                            responseLength[0] = idLength;
                            byte[] idBytes = new byte[idLength];
                            System.arraycopy(response, 10, idBytes, 0, idLength);
                            // Uses the same reply checks and 10-byte offset as the character
                            // branch; only the conversion of the identifier bytes differs.
                            deviceId = HexUtil.toHex(idBytes);
                        } else {
                            deviceId = "";
                        }
                    }

                    // An empty identifier from either branch skips this return and falls through
                    // to the serial-number descriptor below.
                    if (deviceId.length() > 0) {
                        if (deviceId.length() > 16) {
                            deviceId = deviceId.substring(0, 16);
                        }
                        commandType.setVariant("");
                        return deviceId;
                    }
                }

                // Vendor 1839, product 45056 sends a 15-byte command with the transport's next
                // sequence number in byte 6. The reply gives its own identifier length in byte 11.
                if ((transport.usbDevice != null ? transport.usbDevice.getVendorId() : -1) == 1839) {
                    if ((transport.usbDevice != null ? transport.usbDevice.getProductId() : -1) == 45056) {
                        byte[] samtest = new byte[1024];
                        byte[] command = new byte[15];
                        byte[] reply = new byte[74];
                        int[] replyLength = new int[2];
                        command[0] = 107;
                        command[1] = 2;
                        command[2] = 0;
                        command[3] = 0;
                        command[4] = 0;
                        command[5] = 0;
                        command[6] = (byte) transport.nextSequence();
                        command[7] = 0;
                        command[8] = 0;
                        command[9] = 0;
                        command[10] = 2;
                        command[11] = 0;

                        int length;
                        int idLength;
                        // The length from byte 11 must be non-negative and must fit after offset
                        // 12 in both the reply and the buffer. Example: a 30-byte reply allows at
                        // most 18.
                        if (transport.USBSendDataband(15, command, 2, reply, replyLength) == 0
                                && (length = replyLength[0]) >= 8 && (reply[7] & 0x80) == 0 && length >= 20
                                && (idLength = reply[11]) >= 0 && idLength <= Math.min(length, reply.length) - 12) {
                            System.arraycopy(reply, 12, samtest, 0, idLength);
                            deviceId = "";

                            for (int i = 0; i < idLength; i++) {
                                deviceId = TextBuilder.of(deviceId).append((char) samtest[i]).toString();
                            }
                        } else {
                            deviceId = "";
                        }

                        // An empty identifier here also falls through to the serial-number
                        // descriptor.
                        if (deviceId.length() > 0) {
                            return deviceId;
                        }
                    } else {
                        // Other products of vendor 1839 read a text value from the transport; the
                        // first five characters are dropped before any check.
                        String serialVar = transport.readText();
                        if (serialVar.length() > 0) {
                            if (serialVar.substring(5).compareTo("") == 0) {
                                if (checkSignature(serialVar.substring(5), commandType)) {
                                    return serialVar.substring(5);
                                }
                            } else if (serialVar.substring(5).compareTo("") == 0) {
                                byte[] atr = new byte[74];
                                int[] atrLength = new int[2];
                                byte[] sign;
                                int length;
                                if (transport.USBSendDataband(16,
                                        new byte[]{},
                                        2, atr, atrLength) == 0 && (length = atrLength[0]) >= 8 && (atr[7] & 0x80) == 0 && atr[14] == 8
                                        && length >= 23) {
                                    int signLength = length - 15;
                                    atrLength[0] = signLength;
                                    sign = new byte[signLength];
                                    System.arraycopy(atr, 15, sign, 0, signLength);
                                } else {
                                    sign = null;
                                }

                                byte[] key = {};
                                byte[] xResult = UsbTransport.XPubKey(sign, key);
                                byte[] xKey = UsbTransport.XPubKey(new byte[]{xResult[0], xResult[3], xResult[4], xResult[2], xResult[1], xResult[5],
                                        xResult[7], xResult[6]},
                                        new byte[]{key[1], key[5], key[7], key[4], key[3], key[6], key[0], key[2]});
                                byte[] command = new byte[24];
                                byte[] reply = new byte[512];
                                int[] replyLength = new int[2];
                                command[0] = 107;
                                command[1] = 14;
                                command[2] = 0;
                                command[3] = 0;
                                command[4] = 0;
                                command[5] = 0;
                                command[6] = (byte) transport.nextSequence();
                                command[7] = 0;
                                command[8] = 0;
                                command[9] = 0;
                                command[10] = -32;
                                command[11] = 0;
                                command[12] = 0;
                                command[13] = -15;
                                command[14] = 9;
                                command[15] = 1;
                                System.arraycopy(xKey, 0, command, 16, 8);
                                byte[] challenge;
                                int replyLen;
                                if (transport.USBSendDataband(24, command, 2, reply, replyLength) == 0
                                        && (replyLen = replyLength[0]) >= 8 && (reply[7] & 0x80) == 0) {
                                    int challengeLength = replyLen - 15;
                                    replyLength[0] = challengeLength;
                                    challenge = new byte[challengeLength];
                                    System.arraycopy(reply, 15, challenge, 0, challengeLength);
                                } else {
                                    challenge = null;
                                }

                                byte[] msk = new byte[1024];
                                byte[] omsk = new byte[74];
                                int[] mskLength = new int[2];
                                String SSKBH;
                                int serialLength;
                                // The command 15 reply is read as characters after offset 15 and
                                // trimmed; only a 12-character value goes on to the computation.
                                if (transport.USBSendDataband(15, new byte[]{},
                                        2, omsk, mskLength) == 0 && (serialLength = mskLength[0]) >= 8 && (omsk[7] & 0x80) == 0 && serialLength >= 15) {
                                    System.arraycopy(omsk, 15, msk, 0, mskLength[0] = serialLength - 15);
                                    SSKBH = "";
                                    for (int i = 0; i < mskLength[0]; i++) {
                                        SSKBH = TextBuilder.of(SSKBH).append((char) msk[i]).toString();
                                    }
                                } else {
                                    SSKBH = "";
                                }

                                SSKBH = SSKBH.trim();

                                if (SSKBH.length() == 12) {
                                    int xRes = SerialCheck.compute(SSKBH, HexUtil.toHex(challenge));
                                    Log.i("", "" + xRes);
                                    int jlen = SSKBH.length();
                                    // The 12-character value is parsed as six hex byte pairs, and
                                    // res subtracts bytes 4 and 5 from the computed value.
                                    // Example: A1B2C3D4E5F6 gives 0xE5 and 0xF6, so res = xRes -
                                    // 229 - 246.
                                    byte[] rawData = new byte[jlen / 2];
                                    for (int i = 0; i < jlen; i += 2) {
                                        rawData[i / 2] = (byte) ((Character.digit(SSKBH.charAt(i), 16) << 4)
                                        + Character.digit(SSKBH.charAt(i+1), 16));
                                    }
                                    int res = xRes - (rawData[4] & 0xFF) - (rawData[5] & 0xFF);
                                    Log.i("", "res = " + res);

                                    if (res != 48) {
                                        if (res == 49) {
                                            result = "";
                                        }
                                        if (res == 50) {
                                            result = "";
                                        }
                                        if (res == 51) {
                                            result = "";
                                        }
                                        if (res == 52) {
                                            result = "";
                                        }
                                        if (res == 53) {
                                            result = "";
                                        }
                                        if (res == 54) {
                                            result = "";
                                        }
                                        if (res == 55) {
                                            result = "";
                                        }
                                        if (res == 56) {
                                            result = "";
                                        }
                                        if (res == 57) {
                                            result = "";
                                        }
                                    }
                                }

                                // Every branch above leaves result empty, so the variant is set to
                                // the empty string and the trimmed value is returned.
                                commandType.setVariant(result);
                                return SSKBH;
                            }
                        }
                    }
                }

                // Every path that has not returned by now ends here: the variant is cleared and
                // the string descriptor named by iSerialNumber is read.
                commandType.setVariant("");

                // Fall back to the string descriptor named by the device descriptor's iSerialNumber
                byte[] bufferOfHostData = new byte[256];
                // Needs the connection stored by openDevice. The raw descriptors start with the
                // 18-byte device descriptor, whose byte 16 is iSerialNumber.
                byte[] descriptors = transport.connection.getRawDescriptors();

                if (descriptors != null) {
                    // For a string request, wIndex is the language ID; here it is assembled
                    // little-endian from raw descriptor bytes 27 and 28.
                    int index = descriptors[27] + (descriptors[28] << 8);
                    int descriptorValue = descriptors[16] | 0x300;
                    // A standard GET_DESCRIPTOR request (device-to-host, request 6) for descriptor
                    // type 3, using a 256-byte buffer and a 2000 ms timeout. The reply must be at
                    // least 2 bytes and of type 3.
                    if (transport.connection.controlTransfer(
                            0x80,
                            0x06,
                            descriptorValue,
                            index,
                            bufferOfHostData,
                            0x100,
                            2000) >= 2 && (bufferOfHostData[1] & 0xff) == 3) {
                        // A string descriptor holds bLength, its type, then UTF-16LE code units;
                        // stepping by two from offset 2 keeps the low byte of each. Example:
                        // bLength 10 gives i = 2, 4, 6, 8, so 4 characters.
                        for (int i = 2; i < (bufferOfHostData[0] & 0xff); i += 2) {
                            result = TextBuilder.of(result).append((char) bufferOfHostData[i]).toString();
                        }
                    }
                }

                deviceId = result;
                return deviceId;
            }
            // The stream backend has no identifier query and returns the empty string.
            case 4:
                return result;
        }
    }

    /**
     * Cuts card power through the backend. poweredOn is cleared only when the backend returns 0;
     * otherwise a CardReaderException is thrown and the flag keeps its value.
     */
    public final void powerOff() throws CardReaderException {
        switch (this.mode) {
            default:
                if (((UsbTransport) this.reader).powerOff() != 0) {
                    throw new CardReaderException("Power On Failed");
                }

                this.poweredOn = false;
                return;
            case 4:
                if (((Card) this.reader).PowerOff() != 0) {
                    throw new CardReaderException("Power Off Failed");
                } else {
                    this.poweredOn = false;
                    return;
                }
        }
    }

    /**
     * Sends a raw command straight to the USB transport, whatever the mode or power state, under
     * the same lock as transmitApdu. The receive buffer and the length array reach transmitLocked
     * in swapped order.
     */
    public final int transmitDirect(int command, byte[] send, int[] recv_len, byte[] recv) throws CardReaderException {
        UsbTransport transport = (UsbTransport) this.reader;
        int result;
        synchronized (transport) {
            result = transport.transmitLocked(command, send, recv, recv_len);
        }
        if (result == 61442) {
            throw new CardReaderException("receive buffer not enough");
        }
        if (result == 61441) {
            throw new CardReaderException("trans apdu error");
        }
        return result;
    }

    /**
     * Closes the backend. On USB it releases the interface, then closes and nulls the connection
     * and returns 0, or returns -1 when no connection is open. In mode 4 it powers the card off
     * and returns 0 on success.
     */
    public final int shutdown() {
        int result = 0;
        switch (this.mode) {
            default:
                // poweredOn is cleared before the connection check, so it is false even when -1 is
                // returned.
                this.poweredOn = false;

                UsbDeviceConnection connection = ((UsbTransport) reader).connection;
                if (connection != null) {
                    UsbTransport transport = (UsbTransport) reader;
                    connection.releaseInterface(transport.usbInterface);
                    transport.connection.close();
                    transport.connection = null;

                    return result;
                } else {
                    result = -1;
                }

                break;

            case 4:
                result = ((Card) reader).PowerOff();
                if (result != 0) {
                    // sneakyThrow lets this undeclared checked exception escape; the throw keyword
                    // only tells the compiler that the branch ends here.
                    throw sneakyThrow(new CardReaderException("Power Off Failed"));
                }

                this.poweredOn = false;
                break;
        }

        return result;
    }

    /**
     * On USB, refuses while powered on, otherwise returns the transport's queryMode result, which
     * powerOn reads as an absent card when it is 2. In mode 4, clears poweredOn and returns the
     * result of closing the Card.
     */
    public final int release() {
        switch (this.mode) {
            default:
                if (this.poweredOn) {
                    throw sneakyThrow(new CardReaderException("cannot get status after power on"));
                }

                return ((UsbTransport) reader).queryMode();

            case 4:
                this.poweredOn = false;
                return ((Card) reader).close();
        }
    }

    /**
     * Opens the USB interface and its bulk endpoints and stores the connection on the transport.
     * It then reads two string descriptors as the product and manufacturer names. Returns 0 with
     * poweredOn false on success; if the interface, an endpoint, the connection or the descriptors
     * are missing, it throws open device error.
     */
    public final int openDevice() throws CardReaderException {
        int result = 0;
        this.poweredOn = false;
        UsbTransport transport = (UsbTransport)this.reader;

        // A connection from an earlier open is released and closed first, so this can run again on
        // the same transport.
        UsbDeviceConnection previous = transport.connection;
        if (previous != null) {
            previous.releaseInterface(transport.usbInterface);
            transport.connection.close();
            transport.connection = null;
        }

        // Cleared so that a failed selection below shows up in the null check.
        transport.usbInterface = null;
        int productId = transport.usbDevice != null
                ? transport.usbDevice.getProductId()
                : -1;

        UsbDevice usbDevice = transport.usbDevice;
        // Vendor 0x2b98, product 0x43 selects the interface whose name contains CNT. With several
        // matches the last one wins, and with none the open fails; all other devices use interface
        // 0.
        boolean selectByName = productId == 0x43 && usbDevice != null
                && usbDevice.getVendorId() == 0x2b98;

        if (selectByName) {
            int interfaceCount = usbDevice.getInterfaceCount();
            for (int i = 0; i < interfaceCount; i++) {
                if (usbDevice.getInterface(i).getName().contains("CNT")) {
                    transport.usbInterface = usbDevice.getInterface(i);
                }
            }
        } else {
            transport.usbInterface = usbDevice.getInterface(0);
        }

        UsbInterface usbInterface = transport.usbInterface;

        if (usbInterface != null) {
            int endpointCount = usbInterface.getEndpointCount();

            // Pick the bulk OUT and bulk IN endpoints
            for (int i = 0; i < endpointCount; i++) {
                UsbEndpoint endpoint = transport.usbInterface.getEndpoint(i);
                int direction = endpoint.getDirection();

                // Type 2 is a bulk endpoint, and directions 0 and 128 are OUT and IN; a later bulk
                // endpoint of the same direction overwrites an earlier one.
                boolean isBulk = 2 == endpoint.getType();

                if (isBulk) {
                    if (direction == 0) {
                        transport.outEndpoint = endpoint;
                    } else if (128 == direction) {
                        transport.inEndpoint = endpoint;
                    }
                }
            }

            if (transport.inEndpoint != null && transport.outEndpoint != null) {
                // openDevice returns null when the device cannot be opened, which ends in result
                // -1.
                UsbDeviceConnection connection = transport.usbManager.openDevice(usbDevice);
                transport.connection = connection;

                if (connection != null) {
                    // force true lets Android detach a kernel driver that holds the interface.
                    transport.connection.claimInterface(transport.usbInterface, true);
                    byte[] buffer = new byte[0x100];
                    byte[] connectionDescriptors = transport.connection.getRawDescriptors();

                    if (connectionDescriptors != null) {
                        // Read string descriptors 2 and 1
                        int index = connectionDescriptors[27] + (connectionDescriptors[28] << 8);
                        // 770 is 0x0302, string index 2, read into productName; 769 below is index
                        // 1, read into manufacturerName. Both read every second byte from offset 2
                        // up to bLength.
                        int transfer = transport.connection.controlTransfer(128, 6, 770, index, buffer, 256, 2000);
                        transport.productName = "";
                        transport.manufacturerName = "";

                        // A reply shorter than 2 bytes, or not of type 3, leaves productName
                        // empty.
                        if (transfer < 2 || (buffer[1] & 255) != 3) {
                            transport.productName = "";
                        } else {
                            for (int j = 2; j < (buffer[0] & 255); j += 2) {
                                transport.productName = transport.productName + ((char) buffer[j]);
                            }
                        }

                        int transfer2 = transport.connection.controlTransfer(128, 6, 769, index, buffer, 256, 2000);

                        if (transfer2 < 2) {
                            transport.manufacturerName = MessageFormat.appendAll(new StringBuilder(), transport.manufacturerName,
                                    "");
                        } else if ((buffer[1] & 255) == 3) {
                            for (int j2 = 2; j2 < (buffer[0] & 255); j2 += 2) {
                                transport.manufacturerName = transport.manufacturerName + ((char) buffer[j2]);
                            }
                        } else {
                            transport.manufacturerName = "";
                        }
                    } else {
                        result = -1;
                    }
                } else {
                    result = -1;
                }
            } else {
                result = -1;
            }
        } else {
            result = -1;
        }

        // Each failure branch above only sets -1, and all of them become this single exception.
        if (result != 0) {
            throw new CardReaderException("open device error");
        }

        return result;
    }

    /**
     * Accepts info only if it has at least 44 characters and six XOR relations hold between fixed
     * byte positions of its encoding. On success it sets the variant to the empty string.
     */
    public static boolean checkSignature(String info, ReaderInfo type) {
        if (info.length() < 44) return false;

    // getBytes uses the platform default charset, so non-ASCII characters shift the byte positions
    // being compared.
    byte[] bytes = info.getBytes();

    if ((byte)(bytes[15] ^ bytes[16]) != 0x74) return false;
    if ((byte)(bytes[0] ^ bytes[3]) != 0x72) return false;
    if ((byte)(bytes[16] ^ bytes[17]) != 0x62) return false;
    if ((byte)(bytes[0] ^ bytes[5]) != 0x14) return false;
    if ((byte)(bytes[15] ^ bytes[17]) != 0x16) return false;
    if ((byte)(bytes[2] ^ bytes[5]) != 0x07) return false;

    type.setVariant("");
    return true;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred at each call site and the cast is erased, so a checked exception passes
        // the compiler as unchecked. The RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}

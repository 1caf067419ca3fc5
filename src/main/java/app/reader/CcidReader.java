/*
 * Drives a CCID smart-card reader reached either through an Android USB bulk transport or through
 * a serial device. Every command is a 10-byte header (message type, little-endian payload length,
 * slot, sequence number, three parameter bytes) followed by a payload, and every reply is checked
 * through its status byte (offset 7) and error byte (offset 8). The USB constructor reads the CCID
 * class descriptor to learn the clock, data rate, feature bits and maximum message length. powerOn
 * then powers the card, parses the ATR, picks T=0 or T=1, may run a PPS exchange, and sends the
 * protocol parameters. After that, transceive routes each APDU by the exchange level held in
 * features. All commands share sequenceNumber and slotIndex, and each constructor fills only one
 * of usbTransport and serialDevice.
 */
package app.reader;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.renritra.idboxsdk.elyserialdevice.ElySerialDevice;

import app.annotation.HtmlLogger;

import t1.T1Protocol;

import usb.UsbTransport;

import app.card.HexUtil;

/**
 * Keeps reader state in public mutable fields that the command methods read and update. Use one
 * instance from one exchange at a time, since sequence numbers and slot selection are shared; only
 * the T=1 path in transceive takes a lock.
 */
public abstract class CcidReader {
    /**
     * Tag passed to android.util.Log for open, buffer-size and feature messages.
     */
    private static final String TAG = "com.renritra.idboxsdk.scard.CCIDReader";
    /**
     * Set only by the USB constructor. sendData, receiveData, isOpen, open and getInterfaceType
     * check it before serialDevice, so it takes precedence whenever it is present.
     */
    public final UsbTransport usbTransport;
    /**
     * Set only by the serial constructor, and null for USB readers. Its configDescriptor stands in
     * for the raw USB descriptors in readDescriptors.
     */
    public final ElySerialDevice serialDevice;
    /**
     * Stays -1 for serial readers. The USB constructor sets it to the interface index. sendData
     * casts it to a byte as the first argument of sendCommand, so -1 goes out as 0xFF.
     */
    public int slotNumber = -1;
    /**
     * Written into byte 5 of every command header. getSlotStatus and powerOn overwrite it with the
     * slot they are given.
     */
    public byte slotIndex = 0;
    /**
     * Post-incremented into byte 6 of every command. As a Java byte it runs 127 then -128, so the
     * wire value still steps from 0x7F to 0x80 and wraps from 0xFF to 0x00.
     */
    public byte sequenceNumber = 1;
    /**
     * Bit 0 allows T=0 and bit 1 allows T=1, matching the bits of the support mask built while
     * parsing the ATR.
     */
    public byte protocolMask;
    /**
     * Encodes the active protocol as 1 for T=0 and 2 for T=1, the values transceive branches on.
     */
    public byte protocol = 0;
    /**
     * Kept in kHz; powerOn multiplies it by 1000 before computing baud rates. The default applies
     * until readDescriptors reads the descriptor's default clock.
     */
    public int clockFrequency = 3850;
    /**
     * In bits per second. It is the upper bound a negotiated card rate must not exceed before
     * powerOn requests a faster PPS rate.
     */
    public int dataRate = 115200;
    /**
     * dwFeatures bitmask from the descriptor. Bits used here: 0x08 automatic voltage, 0x40
     * automatic parameter negotiation, 0x80 automatic PPS, and bits 16-18 for the exchange level.
     */
    public int features = 0;
    /**
     * Size of the receive buffer. The largest APDU accepted is this value minus the 10 header
     * bytes, so the default 522 allows 512 bytes.
     */
    public int maxMessageLength = 522;
    /**
     * Becomes true once a non-empty ATR arrives. powerOff sends nothing while it is false.
     */
    public boolean poweredOn = false;
    /**
     * Built with this reader, so T=1 block traffic goes back through the same send and receive
     * paths. sendBlock reads its bwi for every XfrBlock.
     */
    public final T1Protocol t1Protocol = new T1Protocol(this);

    /**
     * Serial variant: opens nothing and reads no descriptors, so clock, rate, features and message
     * length keep their defaults unless readDescriptors is called later.
     */
    public CcidReader(ElySerialDevice device) {
        ElySerialDevice d = null;
        try {
            d = device;
        } catch (Exception e) {
            HtmlLogger.logInfo("Error: " + e.getMessage());
        }
        this.serialDevice = d;
        this.usbTransport = null;
    }

    /**
     * USB variant: opens the interface only long enough to read the descriptors, then closes it
     * and clears usbInterface. Callers must call open() before sending any command.
     */
    public CcidReader(Context context, UsbDevice device, int interfaceIndex) {
        UsbTransport transport = new UsbTransport(context, device, interfaceIndex);
        this.usbTransport = transport;
        // The open is skipped if the transport already reports open. A failure is only logged, and
        // the isOpen check below then skips the descriptor read.
        if (!transport.isOpen && !transport.open()) {
            Log.e(TAG, "Device open fails");
        }
        if (transport.isOpen) {
            // Fills clockFrequency, dataRate, features and maxMessageLength. Its boolean result is
            // ignored, so a failed read leaves the defaults in place.
            readDescriptors(interfaceIndex);
            transport.close();
            transport.usbInterface = null;
            transport.isOpen = false;
        }
        slotNumber = interfaceIndex;
        this.serialDevice = null;
        // Runs whether or not the descriptors were read, leaving the transport closed on every
        // path out of the constructor.
        transport.close();
        transport.usbInterface = null;
        transport.isOpen = false;
    }

    /**
     * Assembles dwLength from bytes 1-4, low byte first. The masks undo sign extension of negative
     * bytes; for example 0x05 0x01 0x00 0x00 gives 5 + 256 = 261. The array must hold at least 5
     * bytes, and a top byte of 0x80 or more yields a negative int.
     */
    public static int getDataLength(byte[] response) {
        return (response[1] & 0x000000FF)
                + ((response[2] << 8) & 0x0000FF00)
                + ((response[3] << 16) & 0x00FF0000)
                + ((response[4] << 24) & 0xFF000000);
    }

    /**
     * Inverse of getDataLength: 261 is written as 0x05 0x01 0x00 0x00 into bytes 1-4, leaving the
     * message type in byte 0 untouched.
     */
    public static void setDataLength(int length, byte[] response) {
        // little-endian, 4bytes
        response[1] = (byte) (length & 0xff);
        response[2] = (byte) ((length >> 8) & 0xff);
        response[3] = (byte) ((length >> 16) & 0xff);
        response[4] = (byte) ((length >> 24) & 0xff);
    }

    /**
     * Copies all of first and only the leading secondLength bytes of second. This is how the
     * transmit paths drop a trailing status word. System.arraycopy throws if secondLength exceeds
     * second.length.
     */
    public static byte[] concatBytes(byte[] first, byte[] second, int secondLength) {
        byte[] result = new byte[first.length + secondLength];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, secondLength);
        return result;
    }

    // little-endian 4-byte value at base + offset
    public static int readDescriptorInt(int base, int offset, byte[] descriptors) {
        // Same little-endian assembly as getDataLength, at an arbitrary offset into a descriptor
        // buffer. It needs four readable bytes from base + offset.
        int start = base + offset;
        return (descriptors[start] & 0x000000FF)
                + ((descriptors[start + 1] << 8) & 0x0000FF00)
                + ((descriptors[start + 2] << 16) & 0x00FF0000)
                + ((descriptors[start + 3] << 24) & 0xFF000000);
    }

    // support non-modified ATR (Answer To Reset) information
    public final byte[] powerOn(byte protocolMask, int slot) throws ReaderException {
        // The mask parameter, not this field, is what the protocol choice below intersects with.
        // The slot is stored first because getSlotStatus and every later command header use
        // slotIndex.
        this.protocolMask = protocolMask;
        this.slotIndex = (byte) slot;

        // Bits 0-1 of the slot status are 0 when a card is active, 1 when present but inactive,
        // and 2 when absent. Only the absent case returns null without powering anything.
        if (getSlotStatus(slot) == 2) {
            // No card
            return null;
        }
        // Doubles as the voltage selector passed to iccPowerOn, so attempts run 3, 2, 1 (1.8 V,
        // 3.0 V, 5.0 V by the codes listed there). A failed attempt moves to the next voltage;
        // after three failures the loop exits and the check after it throws.
        byte maxRetries = 3;
        int hasNAD = 0;

        byte[] atr = null;

        while (maxRetries > 0) {
            try {
                atr = iccPowerOn(maxRetries);
            } catch (ReaderException e) {
                maxRetries--;
                continue;
            }

            // An empty ATR is final: it throws at once instead of trying another voltage.
            if (atr.length == 0) {
                throw new ReaderException(" ATR is not received. Chip power-on is failed");
            }
            poweredOn = true;

            // Slots 1 to 4 hold the interface bytes of each level and slot 0 stays unused. A fifth
            // level is rejected by the guard inside the loop.
            ByteValue[] ta = {null, null, null, null, null};
            ByteValue[] tb = {null, null, null, null, null};
            ByteValue[] tc = {null, null, null, null, null};
            ByteValue[] td = {null, null, null, null, null};
            byte checksum = 0;

            if (atr.length < 2) {
                throw new ReaderException("ATR too short (" + atr.length + " bytes)");
            }

            // TS, the convention byte. A value of 0x3F later sets the inverse-convention bit in
            // both parameter blocks.
            byte ts = atr[0];
            byte t0 = atr[1];
            // Each loop level takes its presence bits from the high nibble of ftd. It starts as T0
            // and is replaced by each TD byte read.
            byte ftd = t0;
            byte T = 0;
            // Encoding shared with the T=1 parameter block: 1 keeps the LRC default, 0 selects
            // CRC.
            byte tchk = 1; // LRC
            byte tcLen;
            // Stays 32 unless a T=1 TA at level 3 or higher replaces it. Only a value other than
            // 32 is written into the parameter block.
            byte IFSC = (byte) 32;
            byte BW = 0, CW = 0;

            int i = 1;   // interface byte level
            int pos = 1; // position in the ATR
            byte hProtocolSupport = 0;
            byte defaultProtocol = 0;
            int F = 0, f = 0;      // Fi and Di
            byte tmp;

            // pos always points at the last byte consumed. Each interface byte is read with a
            // pre-increment, so after the loop pos sits just before the historical bytes.
            while (pos < atr.length) {
                tmp = (byte) ((ftd >> 4) & 0x0F);

                // Level i is about to be written into the five-slot arrays; any presence bit at
                // level 5 or more would overflow them, so this throws first.
                if (tmp != 0 && i >= ta.length) {
                    throw new ReaderException("ATR interface bytes exceed supported levels");
                }

                // Bit 0 of the nibble flags TA(i), bit 1 TB(i), bit 2 TC(i) and bit 3 TD(i). They
                // are read in that order, which is also their order in the ATR.
                if ((tmp & 0x01) > 0) {  // TA(i)
                    // atrByte throws a ReaderException on a truncated ATR. Parsing is outside the
                    // retry try block, so that exception leaves powerOn directly.
                    ta[i] = new ByteValue(atrByte(atr, ++pos));
                    final int[] _F_iTable =
                            {
                                    372, 372, 558, 744, 1116, 1488, 1860, 0,
                                    0, 512, 768, 1024, 1536, 2048, 0, 0
                            };
                    final int[] _D_iTable =
                            {
                                    0, 1, 2, 4, 8, 16, 32, 0,
                                    12, 20, 0, 0, 0, 0, 0, 0
                            };
                    if (i == 1) {
                        // TA1 is split into table indexes. For example 0x11 gives Fi 372 and Di 1,
                        // and 0x94 gives Fi 512 and Di 8. Reserved codes map to 0, which the rate
                        // step below replaces with 372/1.
                        F = _F_iTable[(ta[1].value >> 4) & 0x0F];
                        f = _D_iTable[ta[1].value & 0x0F];
                    } else if (i == 2) {
                        // TA2's low nibble names the card's specific-mode protocol: 0 is recorded
                        // as 1 (T=0) and 1 as 2 (T=1). Other values leave both variables alone.
                        switch (ta[2].value & 0x0F) {
                            case 0:
                                hProtocolSupport = 1;
                                defaultProtocol = hProtocolSupport;
                                break;
                            case 1:
                                hProtocolSupport = 2;
                                defaultProtocol = hProtocolSupport;
                                break;
                            default:
                                break;
                        }
                    } else if (i > 2) {
                        // T still holds the protocol named by the previous TD, so a TA at level 3
                        // or higher counts as IFSC only when it follows a T=1 TD.
                        if (T == 1) {
                            IFSC = ta[i].value;
                        }
                    }
                }

                if ((tmp & 0x02) > 0) {  // TB(i)
                    tb[i] = new ByteValue(atrByte(atr, ++pos));
                    if (i > 2) {
                        if (T == 1) {
                            // For T=1 at level 3 or higher, the high nibble goes to CW and the low
                            // nibble to BW. Both are packed back into one byte for SetParameters,
                            // and CW also becomes t1Protocol.bwi.
                            CW = (byte) ((tb[i].value >> 4) & 0x0F);
                            BW = (byte) (tb[i].value & 0x0F);
                        }
                    }
                }

                if ((tmp & 0x04) > 0) {     // TC(i)
                    tc[i] = new ByteValue(atrByte(atr, ++pos));
                    if (i == 1) {
                        tcLen = tc[1].value;
                    } else if (i > 2) {
                        // Only values 0 and 1 change the check type; any other TC value keeps
                        // whatever was chosen before.
                        if (tc[i].value == 1) {
                            tchk = 0;    // CRC
                        } else if (tc[i].value == 0) {
                            tchk = 1;    // LRC
                        }
                    }
                }

                // A TD byte both supplies the next level's presence nibble and names a protocol in
                // its low nibble. When it is absent, parsing stops.
                if ((tmp & 0x08) > 0) {  // TD(i)
                    ftd = atrByte(atr, ++pos);
                    td[i] = new ByteValue(ftd);

                    T = (byte) (ftd & 0x0F);
                    // Only the first TD sets the default protocol, which gives the same 1/2
                    // encoding as TA2. A later TD only adds to the support mask.
                    if (i == 1) {
                        if (T == 0) {
                            defaultProtocol = 1;
                        } else if (T == 1) {
                            defaultProtocol = 2;
                        }
                    }

                    // Support mask bits: 1 for T=0, 2 for T=1, 8 for T=15. The bits build up
                    // across levels, so an ATR that lists T=0 and then T=1 yields 3.
                    if (T == 0) {
                        hProtocolSupport |= 1;
                    } else if (T == 1) {
                        hProtocolSupport |= 2;
                    } else if (T == 15) {
                        hProtocolSupport |= 8;
                    }

                    // Set when any TD names a protocol other than T=0. The last ATR byte is then
                    // taken as the check byte.
                    if (T != 0) {
                        hasNAD = 1;
                    }

                } else {
                    break;
                }

                i++;
            }
            // Neither TA2 nor any TD chose a protocol, so T=0 is assumed and added to the support
            // mask.
            if (defaultProtocol == 0) {
                hProtocolSupport |= 1;
                defaultProtocol = 1;
            }

            // historical bytes
            int historicalCount = t0 & 0x0F;
            // The historical count is the low nibble of T0, and the bytes are read right after the
            // interface bytes. An ATR too short for that count throws through atrByte.
            ByteValue[] historical = new ByteValue[historicalCount];
            for (int k = 0; k < historicalCount; k++) {
                historical[k] = new ByteValue(atrByte(atr, pos + 1 + k));
            }

            if (hasNAD != 0) {
                checksum = atr[atr.length - 1];
            }

            // set protocol
            this.protocol = defaultProtocol;

            // T=1 wins whenever both the card and the caller allow it. For example, support 3 with
            // mask 1 picks T=0, support 1 with mask 2 throws, and support 3 with mask 3 picks T=1.
            byte ccidProtocol = (byte) (hProtocolSupport & protocolMask);
            int mProtocol;
            if ((ccidProtocol & 2) > 0) {
                mProtocol = 2;//T=1
            } else if ((ccidProtocol & 1) > 0) {
                mProtocol = 1;//T=0
            } else {
                throw new ReaderException("app wants unsupported protocol");
            }

            byte[] PPS = new byte[6];
            byte PCK;
            // When the reader negotiates parameters itself (0x40), only the chosen protocol is
            // recorded. The retry loop ends here, with no PPS, SetParameters or IFS exchange.
            if ((features & 0x40) > 0) {
                this.protocol = (byte) mProtocol;
                break;
            }

            boolean hAutoPPS = false;
            if ((this.features & 0x00000040) > 0) {
                // Automatic negotiation by the CCID

            } else {
                // PPS[1] becomes PPS0: its low nibble is the protocol number T (0 or 1). The
                // rate-present flag in bit 4 may be added below.
                if (mProtocol == 1) {
                    PPS[1] &= (byte) 0xf0;
                } else if (mProtocol == 2) {
                    PPS[1] &= (byte) 0xf0;
                    PPS[1] |= 1;
                } else {
                    throw new ReaderException("protocol not supported");
                }

                // A card in specific mode (TA2 present) cannot switch protocol, so a mismatch
                // between its mode and the chosen protocol aborts power-on.
                if ((ta[2] != null) && (PPS[1] != (ta[2].value & 0x0F))) {
                    throw new ReaderException(
                            "Specific mode in T=" + (ta[2].value & 0x0F) + " and T=" + PPS[1] + " requested");
                }
                ByteValue taFi = ta[1];
                // Rate negotiation happens only when TA1 was sent. For example, with the default
                // 3850 kHz and TA1 0x94, freq = 8 * 3,850,000 / 512 = 60156, above the 10349 that
                // Fi 372 gives and within 115200. PPS1 therefore carries 0x94.
                if (taFi != null) {
                    if (F == 0 || f == 0) {
                        F = 372;
                        f = 1;
                    }
                    int freq = clockFrequency;
                    freq *= 1000; // kHz -> Hz
                    freq = (f * freq) / F;
                    int maxFreq = clockFrequency;
                    maxFreq *= 1000;
                    maxFreq /= 372;
                    if ((freq > maxFreq) && (freq <= dataRate)) {
                        hAutoPPS = true;
                        PPS[1] |= 1 << 4;
                        PPS[2] = taFi.value;
                    }
                }

                // PPSS is always 0xFF. With no rate flag the request is FF, PPS0, PCK.
                PPS[0] = (byte) 0xff;           // PPSS

            }

            // PPS exchange when TA2 is absent and the protocol or the rate changes
            if (((features & 0x00000080) == 0)
                    && (ta[2] == null)
                    && (((((PPS[1] & 0x0F) == 1) ? 2 : 1) != protocol)
                    || ((PPS[1] & (1 << 4)) > 0))) {

                // Three bytes (PPSS, PPS0, PCK), plus one for each of PPS1-PPS3 flagged in bits
                // 4-6 of PPS0. Only bit 4 is ever set here, so the request is 3 or 4 bytes.
                int ppscLen = 3;
                if ((PPS[1] & (1 << 4)) > 0) {
                    ppscLen++;
                }
                if ((PPS[1] & (1 << 5)) > 0) {
                    ppscLen++;
                }
                if ((PPS[1] & (1 << 6)) > 0) {
                    ppscLen++;
                }

                byte[] pps = new byte[ppscLen];

                System.arraycopy(PPS, 0, pps, 0, ppscLen);
                // PCK is the XOR of every earlier byte, so the whole request XORs to zero. For FF
                // 11 94 it is FF ^ 11 ^ 94 = 7A.
                PCK = PPS[0];
                for (int j = 1; j < (ppscLen - 1); j++) {
                    PCK ^= PPS[j];
                }
                pps[ppscLen - 1] = PCK;
                HtmlLogger.logInfo("PPS: Sending request & Receiving confirm");
                // The request goes out as an ordinary XfrBlock through transmitApdu, and its reply
                // is read the same way.
                byte[] ppsr = transmitApdu(pps);

                // 0x11 (Fi 372, Di 1) is assumed unless both the request and the card's reply
                // flagged PPS1, in which case the card's PPS1 is taken.
                PPS[2] = (byte) 0x11;
                if (((PPS[1] & (1 << 4)) > 0)
                        && ((ppsr[1] & (1 << 4)) > 0)) {
                    PPS[2] = ppsr[2];
                }
            }

            // The protocol field now holds the negotiated protocol in its 1/2 encoding, the value
            // transceive dispatches on.
            this.protocol = (byte) mProtocol;

            // T=0 parameter block, in order: Fi/Di index, convention flags, guard time from TC1,
            // waiting integer from TC2 (default 10), clock stop.
            if (mProtocol == 1) {
                byte[] setParamT0 = {(byte) 0x11, 0x00, 0x00, 10, 0};
                if (hAutoPPS) {
                    setParamT0[0] = PPS[2];
                }
                // Bit 1 of the flags byte marks the inverse convention signalled by TS 0x3F. The
                // T=1 block below sets the same bit.
                if (ts == 0x3F) {
                    setParamT0[1] = 2;
                }
                if (tc[1] != null) {
                    setParamT0[2] = tc[1].value;
                }
                if (tc[2] != null) {
                    setParamT0[3] = tc[2].value;
                }

                setParameters((byte) 0x00, setParamT0);
            } else {
                // T=1 block, in order: Fi/Di index, flags (0x10, bit 0 set for CRC), guard time,
                // waiting integers, clock stop, IFSC, NAD.
                byte[] setParamT1 = {(byte) 0x11, 0x10, 0, 0x4d, 0, (byte) 32, 00};

                if (hAutoPPS) {
                    setParamT1[0] = PPS[2];
                }
                if (tchk == 0) {
                    setParamT1[1] = 0x11;
                }
                if (ts == 0x3F) {
                    setParamT1[1] |= 2;
                }

                if (tc[1] != null) {
                    setParamT1[2] = tc[1].value;
                }

                // Always overwrites the default waiting byte. With CW 4 and BW 13 it stays 0x4D,
                // but with no qualifying TB both nibbles are 0 and the byte becomes 0x00.
                setParamT1[3] = (byte) (((CW << 4) & 0xff) | (BW & 0x0f));
                if (IFSC != 32) {
                    setParamT1[5] = IFSC;
                }

                setParameters((byte) (0x01), setParamT1);

                // Only at TPDU level does the host announce its IFS to the card. It makes up to
                // three attempts; a reply counts only when it has block type 192, control type 33
                // and exactly one data byte, and success leaves the labelled block.
                ifsNegotiation:
                if ((features & 0x00070000) == 0x00010000) {
                    // TPDU level: announce the IFS to the card
                    new T1Block(t1Protocol.sourceAddress, t1Protocol.destinationAddress, 192, null);
                    // Block type 193 carrying the IFSC chosen from the ATR.
                    T1Block ifsRequest = new T1Block(t1Protocol.sourceAddress, t1Protocol.destinationAddress, 193,
                            new byte[]{IFSC});
                    for (int attempt = 0; attempt < 3; attempt++) {
                        try {
                            T1Block ifsResponse = t1Protocol.exchangeBlock(5, ifsRequest);
                            if (ifsResponse.getBlockType() != 192 || ifsResponse.getControlType() != 33) {
                                continue;
                            }
                            if (ifsResponse.length != 1) {
                                T1Protocol.log("IFS response error");
                                continue;
                            }
                            byte ifs = ifsResponse.data[0];
                            // Rebuilds the unsigned value of a signed byte. For example 0xFE gives
                            // 126 + 128 = 254, and 0x20 gives 32.
                            t1Protocol.ifsc = ifs & 0x7f;
                            if ((ifs & 0x80) == 128) {
                                t1Protocol.ifsc = (ifs & 0x7f) + 128;
                            }
                            T1Protocol.log("IFS set to " + t1Protocol.ifsc + " + bytes length");
                            break ifsNegotiation;
                        } catch (Exception e) {
                            T1Protocol.log("Reader initialization failed.");
                        }
                    }
                    throw new T1ProtocolException("no correct answer on resync request - protocol init failed!");
                }
                // sendBlock copies this into the bBWI byte of each later XfrBlock. T=0 readers
                // leave it unchanged.
                t1Protocol.bwi = CW;
            }
            // Every successful attempt leaves the retry loop here or at the automatic-negotiation
            // exit above.
            break;
        }
        // Reached only when all three voltage attempts threw inside iccPowerOn.
        if (maxRetries <= 0) {
            throw new ReaderException("PowerOn fail");
        }
        return atr;
    }

    /**
     * Bounds-checked ATR access, so a malformed ATR fails as a ReaderException rather than an
     * ArrayIndexOutOfBoundsException.
     */
    private static byte atrByte(byte[] atr, int index) throws ReaderException {
        if (index < 0 || index >= atr.length) {
            throw new ReaderException("ATR truncated at byte " + index);
        }
        return atr[index];
    }

    /**
     * Sends a 0x63 command only after a successful power-on. The reply must hold at least the
     * status and error bytes.
     */
    public final void powerOff() throws ReaderException {
        if (poweredOn) {
            // Send power off to card
            byte[] cmd = new byte[10];
            cmd[0] = 0x63;
            setDataLength(0, cmd);  // Data length
            cmd[5] = slotIndex;
            cmd[6] = sequenceNumber++;
            sendData(cmd);
            byte[] response = receiveData();
            if (response.length < 8) {
                throw new ReaderException("Not enough data received:" + response.length + " bytes");
            }
            // Bit 6 of the status byte marks a failed command, and byte 8 then holds the error
            // code shown in the exception. The same check appears in every command method.
            boolean bError = (response[7] & 0x40) != 0;
            if (bError) {
                throw new ReaderException("CCID communication error: 0x" + String.format("%1$02X", response[8]));
            }
        }
    }

    /**
     * Vendor escape (0x6B): the caller's bytes follow the header with the three parameter bytes
     * zeroed.
     */
    public final byte[] escape(byte[] command) throws ReaderException {
        byte[] cmd = new byte[10 + command.length];
        cmd[0] = 0x6B;
        // length
        setDataLength(command.length, cmd);
        cmd[5] = slotIndex;
        cmd[6] = sequenceNumber++;
        cmd[7] = 0x00;  // RFU
        cmd[8] = 0;  // RFU
        cmd[9] = 0;  // RFU
        System.arraycopy(command, 0, cmd, 10, command.length);

        sendData(cmd);
        byte[] response = receiveData();
        if (response.length < 8) {
            throw new ReaderException("Not enough data received:" + response.length + " bytes");
        }
        boolean bError = (response[7] & 0x40) != 0;
        if (bError) {
            throw new ReaderException("CCID communication error: 0x" + String.format("%1$02X", response[8]));
        }
        // RDR_to_PC_Escape
        int dataLen = getDataLength(response);
        // The declared length is clipped to the bytes actually received, so a short reply cannot
        // cause an out-of-range copy.
        if (dataLen > (response.length - 10)) {
            dataLen = response.length - 10;
        }
        // Returns null, not an empty array, when the reply carries no payload.
        if (dataLen <= 0) {
            return null;
        }
        cmd = new byte[dataLen];
        System.arraycopy(response, 10, cmd, 0, dataLen);
        return cmd;
    }

    /**
     * Walks descriptors by their length byte to find the interface descriptor (type 4) with the
     * given number. It then reads fields from the CCID class descriptor that follows it. Any
     * exception, including the no-features case, is logged and turns into false.
     */
    public final boolean readDescriptors(int interfaceValue) {
        // Process of identification. Retrieve some information in order to identified device.
        try {
            byte[] rdesBuf;
            int sLengthFull;
            // Retrieve the total byte count of the descriptor information
            UsbTransport transport = this.usbTransport;
            // USB readers take the raw descriptors from the open connection, so the transport must
            // be open. Serial readers use the device's stored configDescriptor.
            if (transport != null) {
                rdesBuf = transport.connection.getRawDescriptors();
                sLengthFull = rdesBuf.length;
            } else if (serialDevice != null) {
                rdesBuf = serialDevice.configDescriptor;
                if (rdesBuf == null) {
                    return false;
                }
                sLengthFull = rdesBuf.length;
            } else {
                HtmlLogger.logInfo("Error: No device was initialized");
                return false;
            }

            int offsetTmp = 0;

            int pos = 0;
            do {
                // If no interface matches, pos stays 0 and the reads below start at the first byte
                // of the buffer.
                if (rdesBuf[offsetTmp + 1] == 0x04) // bDescriptorType
                {
                    if (rdesBuf[offsetTmp + 2] == interfaceValue) // bInterfaceNumber
                    {
                        // the CCID class descriptor follows the interface descriptor
                        pos = offsetTmp + rdesBuf[offsetTmp];
                        break;
                    }
                }
                // Bytes are signed, so a length of zero or of 0x80 and above stops the walk.
                // Without this check a zero length would loop forever on the same offset.
                if (rdesBuf[offsetTmp] <= 0) {
                    break;
                }
                offsetTmp += rdesBuf[offsetTmp]; // next offset

            } while (sLengthFull > offsetTmp);

            if (sLengthFull > 0) {
                offsetTmp = pos + 4;
                byte dwNumberSlots = 0;
                // The slot-count byte is skipped for serial devices whose productId is 67.
                if (serialDevice == null || serialDevice.productId != 67) {
                    dwNumberSlots = rdesBuf[offsetTmp];
                }
                offsetTmp++;

                byte dwDefaultSlot;
                dwDefaultSlot = rdesBuf[offsetTmp];
                offsetTmp++;
                // Read Clock Frequency
                clockFrequency = readDescriptorInt(pos, 10, rdesBuf);

                // Offsets follow the class descriptor layout: 10 default clock, 14 maximum clock,
                // 18 clock count, 19 data rate, 23 maximum data rate, 27 rate count, 28-39 further
                // limits, 40 features, 44 maximum message length. This value and those at 28-39
                // are read but not kept.
                readDescriptorInt(pos, 14, rdesBuf);
                byte bNumWValues = rdesBuf[pos + 18];

                dataRate = readDescriptorInt(pos, 19, rdesBuf);

                // Overwrites the value just read, so dataRate ends as the maximum data rate at
                // offset 23.
                dataRate = readDescriptorInt(pos, 23, rdesBuf);

                byte Pom = rdesBuf[pos + 27];

                readDescriptorInt(pos, 28, rdesBuf);
                readDescriptorInt(pos, 32, rdesBuf);
                readDescriptorInt(pos, 36, rdesBuf);

                // Read Features
                features = readDescriptorInt(pos, 40, rdesBuf);

                // Read max message length
                maxMessageLength = readDescriptorInt(pos, 44, rdesBuf);
            }

            Log.i(TAG, "mFeatures:" + features);

            // A zero mask is treated as unreadable descriptors, and the catch below turns this
            // into a false result.
            if (features == 0) {
                throw new ReaderException("CCID dwFeatures not found");
            }
            return true;
        } catch (Exception ex) {
            HtmlLogger.logInfo(ex.getMessage());
        }
        return false;
    }

    /**
     * Sends a 0x65 command and returns bits 0-1 of the status byte. It also makes the given slot
     * current for later commands.
     */
    public final int getSlotStatus(int slot) throws ReaderException {
        byte[] cmd = new byte[10];
        cmd[0] = 0x65;
        setDataLength(0, cmd);  // Data length
        slotIndex = (byte) slot;
        cmd[5] = slotIndex;
        cmd[6] = sequenceNumber++;
        sendData(cmd);
        byte[] response = receiveData();
        if (response.length < 8) {
            throw new ReaderException("Not enough data received:" + response.length + " bytes");
        }
        boolean bError = (response[7] & 0x40) != 0;
        // Error 0xFE is tolerated, so an absent or silent card yields its status instead of an
        // exception.
        if (bError && response[8] != (byte) 0xFE) { // slot error read error not return false
            throw new ReaderException("CCID communication error: 0x" + String.format("%1$02X", response[8]));
        }
        int status = 0;
        status = response[7] & 0x00000003;
        return status;
    }

    // support non-modified ATR (Answer To Reset) information
    public final byte[] iccPowerOn(byte maxRetries) throws ReaderException {
        byte[] cmd = new byte[10];
        byte[] respPayload = null;

        cmd[0] = 0x62;
        setDataLength(0, cmd); // Data length
        cmd[5] = slotIndex;
        cmd[6] = sequenceNumber++; // Sequence number

        // Power select:
        //   VOLTAGE_AUTO    = 0x00
        //   VOLTAGE_5_0V    = 0x01
        //   VOLTAGE_3_0V    = 0x02
        //   VOLTAGE_1_8V    = 0x03
        cmd[7] = (features & 0x00000008) > 0 ? (byte) 0x00 : (maxRetries);

        sendData(cmd);

        // handle reader error
        byte[] response = receiveData();
        if (response.length < 8) {
            throw new ReaderException("Not enough data received:" + response.length + " bytes");
        }
        boolean bError = (response[7] & 0x40) != 0;
        if (bError) {
            throw new ReaderException("CCID communication error: 0x" + String.format("%1$02X", response[8]));
        }
        // The declared length is clipped to the received bytes and floored at zero, so a short or
        // odd header yields an empty ATR, which powerOn rejects.
        int length = getDataLength(response);
        if (length > response.length - 10) {
            length = response.length - 10;
        }
        if (length < 0) {
            length = 0;
        }
        respPayload = new byte[length];
        System.arraycopy(response, 10, respPayload, 0, length);
        return respPayload;
    }

    /**
     * USB: one bulk OUT transfer, where a negative result throws and any non-negative count is
     * accepted. Serial: the frame is logged when logging is on and handed to sendCommand with
     * slotNumber and 1.
     */
    public final void sendData(byte[] request) throws ReaderException {
        UsbTransport transport = usbTransport;
        if (transport != null) {
            int result = transport.connection.bulkTransfer(transport.endpointOut, request, request.length, transport.timeout);
            if (result >= 0) {
                return;
            }
            throw new ReaderException("write fail");
        } else {
            ElySerialDevice device = serialDevice;
            if (device != null) {
                if (HtmlLogger.enabled) {
                    HtmlLogger.appendLog("CCID write data : <br/>" + HexUtil.toHex(" ", request), "apdu", true);
                }
                device.sendCommand((byte) slotNumber, (byte) 1, request);
            }
        }
    }

    /**
     * Reads one message of at most maxMessageLength bytes and returns exactly the bytes received.
     * With neither transport set it returns an empty array, which callers reject as not enough
     * data.
     */
    public final byte[] receiveData() throws ReaderException {
        byte[] response = new byte[maxMessageLength];
        int sizeRead = 0;

        ElySerialDevice device = serialDevice;
        UsbTransport transport = this.usbTransport;

        if (transport != null) {
            sizeRead = transport.connection.bulkTransfer(transport.endpointIn, response, response.length, transport.timeout);
        } else if (device != null) {
            sizeRead = device.readResponse(response);
        }
        // Any negative count throws. -98 is additionally logged as a wrong buffer size.
        if (sizeRead < 0) {
            if (sizeRead == -98) {
                Log.e(TAG, "Error: In correct buffer size");
            }
            throw new ReaderException("read fail");
        }
        byte[] bufCopy = new byte[sizeRead];
        System.arraycopy(response, 0, bufCopy, 0, sizeRead);

        if (device != null && HtmlLogger.enabled) {
            HtmlLogger.appendLog("CCID read data: <br/>" + HexUtil.toHex(" ", bufCopy), "response", true);
        }

        return bufCopy;
    }

    /**
     * Sends a 0x61 command carrying protocol number 0 (T=0) or 1 (T=1) in byte 7, with the
     * parameter block as payload.
     */
    public final void setParameters(byte protocolNum, byte[] data) throws ReaderException {
        byte[] cmd = new byte[10 + data.length];
        cmd[0] = 0x61;
        setDataLength(data.length, cmd);
        cmd[5] = slotIndex;
        cmd[6] = sequenceNumber++;
        cmd[7] = protocolNum;
        cmd[8] = 0;
        cmd[9] = 0;
        System.arraycopy(data, 0, cmd, 10, data.length);

        sendData(cmd);
        byte[] response = receiveData();
        if (response.length < 8) {
            throw new ReaderException("Not enough data received:" + response.length + " bytes");
        }
        boolean bError = (response[7] & 0x40) != 0;
        if (bError) {
            // Error 0 means the reader does not support the command at all.
            if (response[8] == 0x00) {
                throw new ReaderException("SetParameters not supported");
            }
            // Errors 1-0x7F point at a rejected parameter byte, and the method returns as if it
            // had succeeded. Bytes 0x80-0xFF are negative as Java bytes, so they fall through to
            // the generic throw.
            if (1 <= response[8] && response[8] <= 0x7F)    // use default value
            {
                return;
            }
            throw new ReaderException("CCID communication error: 0x" + String.format("%1$02X", response[8]));
        }
    }

    /**
     * Reads one reply to an XfrBlock. bReturnFull keeps the 10-byte header, which the
     * extended-APDU path needs for its chain byte at offset 9; otherwise only the payload is
     * returned.
     */
    public final byte[] receiveResponse(boolean bReturnFull) throws ReaderException {

        byte[] response = receiveData();
        if (response.length < 8) {
            throw new ReaderException("Not enough data received:" + response.length + " bytes");
        }
        boolean bError;
        bError = (response[7] & 0x40) != 0;

        if (bError) {
            // RDR_to_PC_SlotStatus case
            switch (response[8]) {
                case (byte) 0xEF:
                    // command aborted
                    HtmlLogger.logInfo("CCID Error: Command aborted");
                    byte[] timeoutResponse = new byte[2];
                    timeoutResponse[0] = 0x64;
                    timeoutResponse[1] = 0x01;
                    return timeoutResponse;

                case (byte) 0xF0:
                    // time out
                    HtmlLogger.logInfo("CCID Error: Timeout");
                    byte[] errorResponse = new byte[2];
                    errorResponse[0] = 0x64;
                    errorResponse[1] = 0x00;
                    return errorResponse;
                case (byte) 0xFD:
                    // Parity
                    throw new ReaderException("CCID error: Parity");
                case (byte) 0xFB:
                    // Hardware
                    HtmlLogger.logInfo("CCID Error: Hardware");
                    throw new ReaderException("CCID Error: Hardware");
                default:
                    throw new ReaderException("CCID communication error: 0x" + String.format("%1$02X", response[8]));
            }
        }
        // Bit 7 of the status byte asks for more time. The method then waits for the next message
        // through recursion, with no cap on how many extensions it follows.
        bError = (response[7] & 0x80) != 0;
        if (bError) {
            HtmlLogger.logInfo("Time extension requested: 0x" + String.format("%1$02X", response[8]));
            return receiveResponse(bReturnFull);
        }
        int dataLen = getDataLength(response);
        // Unlike the ATR and escape paths, a short payload here throws instead of being clipped.
        if (dataLen < 0 || response.length - 10 < dataLen) {
            throw new ReaderException("Can't read all data (" + (response.length - 10) + " out of " + dataLen + " expected)");
        }
        if (bReturnFull) {
            return response;
        }
        byte[] payload = new byte[dataLen];
        System.arraycopy(response, 10, payload, 0, dataLen);
        return payload;
    }

    /**
     * Sends one APDU at chain level 0 and returns the response with its status word. It handles 6C
     * xx by resending once, and 61 xx by fetching the rest with GET RESPONSE.
     */
    public final byte[] transmitApdu(byte[] command) throws ReaderException {
        // The whole APDU must fit in one message after the 10-byte header.
        if (command.length > (maxMessageLength - 10)) {
            throw new ReaderException("Command too long (" + command.length + " bytes) for max: " + (maxMessageLength - 10) + " bytes");
        }

        sendBlock((short) -1, command);

        byte[] response = receiveResponse(false);

        if (response.length >= 2) {
            byte sw1 = (byte) (response[response.length - 2] & 0xFF);
            byte sw2 = (byte) (response[response.length - 1] & 0xFF);
            // For 6C, SW2 replaces the last command byte (taken as Le) in the caller's own array,
            // and the command is sent once more.
            if (sw1 == (byte) 0x6c) {
                // resend with the length given by SW2
                command[command.length - 1] = sw2;
                sendBlock((short) -1, command);
                response = receiveResponse(false);
            } else if (sw1 == (byte) 0x61) {
                // fetch the remaining data with GET RESPONSE
                byte[] getResponseCmd = {(byte) 0, (byte) 0xC0, (byte) 0, (byte) 0, (byte) 0};

                // For 61 the first reply's data is kept without its status word. For example, AA
                // BB 61 10 keeps AA BB and then sends 00 C0 00 00 10.
                byte[] arrayTemp = new byte[response.length - 2];
                System.arraycopy(response, 0, arrayTemp, 0, response.length - 2);

                getResponseCmd[4] = sw2;
                // Recursion means a GET RESPONSE answered with another 61 is followed again before
                // this call returns.
                response = transmitApdu(getResponseCmd);

                int len = response.length;
                // A trailing 61 xx left on the fetched reply is dropped. Any other status word
                // stays, so AA BB plus 16 bytes and 90 00 comes back as one array.
                if (response.length >= 2 && response[response.length - 2] == (byte) 0x61) {
                    len = response.length - 2;
                }

                response = concatBytes(arrayTemp, response, len);
            }
        }

        return response;
    }

    /**
     * Dispatches on bits 16-18 of features. 0 (character level) is refused; 0x10000 is TPDU;
     * 0x20000 is short APDU; 0x40000 is extended APDU. Any other combination throws after the
     * chain.
     */
    public final byte[] transceive(byte[] command) throws ReaderException {
        if (command == null) {
            throw new NullPointerException();
        }

        if ((features & 0x00070000) == 0) { // character level exchange
            throw new ReaderException("not support character level exchange");

        } else if ((features & 0x00070000) == 0x00010000) { // TPDU
            // At TPDU level, T=0 uses the plain XfrBlock path and T=1 goes through the block
            // protocol object.
            if (this.protocol == 1) {
                return transmitApdu(command);
            } else if (this.protocol == 2) {
                if (command.length > (maxMessageLength - 10)) {
                    throw new ReaderException("Command too long (" + command.length + " bytes) for max: " + (maxMessageLength - 10) + " bytes");
                }
                byte[] response;
                // Locks the shared T1Protocol so that two callers cannot interleave blocks or
                // block sequence state.
                synchronized (t1Protocol) {
                    int destination = t1Protocol.destinationAddress;
                    response = t1Protocol.transmit(t1Protocol.sourceAddress, destination, command);
                }
                return response;
            } else {
                throw new ReaderException("IDF protocol not support");
            }

        } else if ((features & 0x00070000) == 0x00020000) { // short APDU
            return transmitApdu(command);

        } else if ((features & 0x00070000) == 0x00040000) { // extended APDU (total APDU lenght up to 2^16)
            byte[] response = null;
            // Chunks are as large as one message allows. For example, with 522 bytes a 1200-byte
            // APDU goes out as 512 (level 0x0100), 512 (0x0300) and 176 (0x0200), while a 300-byte
            // APDU goes out once with level 0x0000.
            int sendLength = maxMessageLength - 10;
            int offset = 0;
            int toSend = command.length;
            // level parameter: 0x0100 first block, 0x0300 middle block, 0x0200 last block
            short blockType = 0x0000;

            byte[] tmpCommand;
            byte[] preResponse = null;
            // send in loop until all blocks send
            while (toSend > 0) {
                int len;
                // The first oversize chunk starts the chain at 0x0100, and each later one
                // continues at 0x0300. The final chunk changes the level to 0x0200 only when a
                // chain was started.
                if (toSend > sendLength) {
                    // not an end yet
                    if (blockType == 0x0000) {
                        blockType = 0x0100;
                        len = sendLength;
                    } else {
                        if (blockType == 0x0100 || blockType == 0x0300)   // not first case
                        {
                            blockType = 0x0300;
                        }
                        len = sendLength;
                    }
                    // last block
                } else {
                    if (blockType == 0x0300 || blockType == 0x0100) {
                        blockType = 0x0200;
                    }
                    len = toSend;
                }
                tmpCommand = new byte[len];

                System.arraycopy(command, offset, tmpCommand, 0, len);

                // send block of APDU command
                sendBlock(blockType, tmpCommand);
                // update values
                toSend -= len;
                offset += len;
                // A reply is read after every chunk, but only the last one is kept for parsing.
                preResponse = receiveResponse(true);
            }

            if (preResponse != null) {
                // The first data part comes from the last reply's header length and starts after
                // its 10-byte header.
                int lenght = getDataLength(preResponse);

                response = new byte[lenght];

                System.arraycopy(preResponse, 10, response, 0, lenght);
                // get rest of blocks
                byte level = preResponse[9];
                // Byte 9 of the reply is 0x01 or 0x03 while more response data follows. An empty
                // block, which sendBlock marks with 0x10, asks for each next part, and its payload
                // is appended.
                while ((level == 0x01) || (level == 0x03)) {
                    sendBlock((short) -1, null);
                    preResponse = receiveResponse(true);
                    level = preResponse[9];
                    byte[] arrayTemp = new byte[response.length + preResponse.length - 10];

                    System.arraycopy(response, 0, arrayTemp, 0, response.length);
                    System.arraycopy(preResponse, 10, arrayTemp, response.length, preResponse.length - 10);
                    response = arrayTemp;
                }

                // Applies the same 6C and 61 status handling as transmitApdu to the assembled
                // response. The 6C resend goes out whole, in one level-0 block.
                if (response.length >= 2) {
                    byte sw1 = (byte) (response[response.length - 2] & 0xFF);
                    byte sw2 = (byte) (response[response.length - 1] & 0xFF);

                    if (sw1 == (byte) 0x6c) {
                        // resend with the length given by SW2
                        command[command.length - 1] = sw2;
                        sendBlock((short) -1, command);
                        response = receiveResponse(false);
                    } else if (sw1 == (byte) 0x61) {
                        // fetch the remaining data with GET RESPONSE
                        byte[] getResponseCmd = {(byte) 0, (byte) 0xC0, (byte) 0, (byte) 0, (byte) 0};
                        byte[] arrayTemp = new byte[response.length - 2];
                        System.arraycopy(response, 0, arrayTemp, 0, response.length - 2);

                        getResponseCmd[4] = sw2;
                        response = transmitApdu(getResponseCmd);

                        int len = response.length;
                        if (response.length >= 2 && (response[response.length - 2] == (byte) 0x61))
                        {
                            len = response.length - 2;
                        }
                        response = concatBytes(arrayTemp, response, len);
                    }
                }
            }

            return response;
        }
        throw new ReaderException("IDF communication error");
    }

    /**
     * Builds and sends a 0x6F XfrBlock without reading the reply. Byte 7 is t1Protocol.bwi. Byte 8
     * is 0x10 for a null payload, otherwise the high byte of sendParameter (0x0300 becomes 0x03),
     * or 0 when it is -1. Byte 9 is always 0.
     */
    public final void sendBlock(short sendParameter, byte[] data) throws ReaderException {
        byte PCB_byte = 0;
        byte[] cmd = new byte[10];
        if (data != null) {
            cmd = new byte[10 + data.length];
        }

        cmd[0] = 0x6f;

        if (data != null) {
            setDataLength(data.length, cmd);
        } else {
            setDataLength(0, cmd);
        }

        cmd[5] = slotIndex;
        cmd[6] = sequenceNumber++;
        cmd[7] = (byte) (t1Protocol.bwi & 0x00ff);
        if (data == null)   // RESYNC
        {
            cmd[8] = 0x10;
        } else if (sendParameter != (short) -1) {
            PCB_byte = (byte) ((sendParameter & 0xFF00) >> 8);
            cmd[8] = PCB_byte;
        } else {
            cmd[8] = 0x00;
        }
        cmd[9] = (byte) 0x00;

        if (data != null) {
            System.arraycopy(data, 0, cmd, 10, data.length);
        }
        sendData(cmd);
    }

    /**
     * Returns the productId of whichever device is set, or 0 when neither is set or reading it
     * throws.
     */
    public int getInterfaceType() {
        int returnValue = 0;
        try {
            UsbTransport transport = usbTransport;
            if (transport != null) {
                returnValue = transport.productId;
            } else {
                ElySerialDevice device = serialDevice;
                if (device != null) {
                    returnValue = device.productId;
                }
            }
        } catch (Exception ex) {
            HtmlLogger.logInfo("Error: " + ex.getMessage());
            returnValue = 0;
        }
        return returnValue;
    }

    /**
     * Reports the USB transport's state whenever it exists, and otherwise the serial device's. It
     * returns false when neither is set.
     */
    public final boolean isOpen() {
        UsbTransport transport = this.usbTransport;
        if (transport != null) {
            return transport.isOpen;
        } else {
            ElySerialDevice device = serialDevice;
            if (device != null) {
                return device.isOpen;
            }
        }
        return false;
    }

    /**
     * Opens whichever device is closed and returns that open call's result. It also returns false
     * when the device is already open, so check isOpen rather than this result to learn the link
     * state.
     */
    public final boolean open() {
        UsbTransport transport = this.usbTransport;
        if (transport != null && !transport.isOpen) {
            return transport.open();
        } else {
            ElySerialDevice device = serialDevice;
            if ((device != null) && (!device.isOpen)) {
                // Try to open port for request communication
                return device.ensureOpen();
            }
        }
        return false;
    }
}

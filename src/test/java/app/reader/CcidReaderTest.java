/*
 * Drives SmartCardReader over a StandInCcidReader plugged in as a USB device, with a card that
 * answers each APDU by looking up its hex. @Before builds a new device and reader for each test.
 * The tests cover how connect picks the protocol, how transmit completes 61xx answers with GET
 * RESPONSE and 6Cxx answers by resending with the right Le, a rate the card declines, how
 * selectChannel sets the slot, and connect with no card.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.card.HexUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.usb.StandInCcidReader;
import stubs.usb.StandInUsbDevice;

// The CCID exchange of the e-passport reader (short APDU level) with a card that answers 61xx and 6Cxx
@RunWith(RobolectricTestRunner.class)
public class CcidReaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInCcidReader device;
    private SmartCardReader reader;

    @Before
    public void plugReader() {
        device = new StandInCcidReader(0x0DB5, 0x0160, "Maker", "Reader", "SN1");
        device.insert(new StandInCcidReader.Card() {
            public byte[] atr() {
                return new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
            }

            // GET DATA has 5 bytes, fetched with GET RESPONSE; READ BINARY has 3, wanted with the exact Le
            public byte[] transmit(byte[] apdu) {
                // The switch keys on the uppercase hex of the whole APDU. Any APDU not listed gets
                // 6C 03, which is how a READ BINARY with Le 0 learns its length.
                switch (HexUtil.toHex(apdu)) {
                    case "00CA000000":
                        // 61 05 means five bytes are waiting, and the GET RESPONSE with Le 5 in
                        // the next case fetches them.
                        return new byte[]{0x61, 0x05};
                    case "00C0000005":
                        return new byte[]{1, 2, 3, 4, 5, (byte) 0x90, 0};
                    case "00B0000003":
                        return new byte[]{7, 8, 9, (byte) 0x90, 0};
                    default:
                        return new byte[]{0x6C, 0x03};
                }
            }
        });
        reader = new SmartCardReader(context, "Reader", StandInUsbDevice.plug(context, device), 0);
    }

    @Test
    public void answersInPartsAndWithTheWrongLengthAreCompleted() {
        CardHandle card = reader.connect();

        // The protocol value the reader picks for this ATR is expected to be 2.
        assertEquals(2, reader.protocol);
        // Traced: 00 CA 00 00 00 gets 61 05, the reader sends 00 C0 00 00 05, and 01 02 03 04 05
        // 90 00 comes back as one answer.
        assertEquals("01020304059000", HexUtil.toHex(card.transmit(new byte[]{0, (byte) 0xCA, 0, 0, 0})));
        // Traced: 00 B0 00 00 00 hits the default case and gets 6C 03, the reader resends it with
        // Le 3, and 07 08 09 90 00 comes back.
        assertEquals("0708099000", HexUtil.toHex(card.transmit(new byte[]{0, (byte) 0xB0, 0, 0, 0})));
    }

    @Test
    public void aRateTheCardDeclinesIsNotSet() {
        byte[][] parameters = new byte[1][];
        // Keeps every host message whose first byte is 0x61, the CCID PC_to_RDR_SetParameters
        // type, and then handles it as usual.
        StandInCcidReader slowDevice = new StandInCcidReader(0x0DB5, 0x0160, "Maker", "Reader", "SN2") {
            @Override
            protected void received(byte[] message) {
                if (message[0] == 0x61) {
                    parameters[0] = message;
                }
                super.received(message);
            }
        };
        slowDevice.insert(new StandInCcidReader.Card() {
            public byte[] atr() {
                return new byte[]{0x3B, 0x10, 0x13}; // T=0, TA1 offers Fi 372 / Di 4
            }

            public byte[] transmit(byte[] pps) {
                return new byte[]{(byte) 0xFF, 0x00, (byte) 0xFF}; // PPS answer without PPS1: rate declined
            }
        });
        SmartCardReader slowReader = new SmartCardReader(context, "Reader", StandInUsbDevice.plug(context, slowDevice), 0);
        slowReader.features &= ~0x80; // a reader that leaves the PPS exchange to the host

        assertNotNull(slowReader.connect());
        // Byte 10 is the first protocol byte after the 10-byte CCID header, bmFindexDindex. The
        // expected 0x11 is the default rate rather than TA1's 0x13, because the PPS answer
        // declined the offer.
        assertEquals(0x11, parameters[0][10]);
    }

    @Test
    public void selectingAChannelTakesItsSlot() {
        // The slot starts at -1, so the later check shows that selectChannel wrote it.
        reader.slotNumber = -1;

        assertTrue(reader.selectChannel(0));
        assertEquals(0, reader.slotNumber);
    }

    @Test
    public void noCardGivesNoHandle() {
        // With the card taken out, connect is expected to return null.
        device.remove();

        assertNull(reader.connect());
    }
}

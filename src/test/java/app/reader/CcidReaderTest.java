package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
                switch (HexUtil.toHex(apdu)) {
                    case "00CA000000":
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

        assertEquals(2, reader.protocol);
        assertEquals("01020304059000", HexUtil.toHex(card.transmit(new byte[]{0, (byte) 0xCA, 0, 0, 0})));
        assertEquals("0708099000", HexUtil.toHex(card.transmit(new byte[]{0, (byte) 0xB0, 0, 0, 0})));
    }

    @Test
    public void noCardGivesNoHandle() {
        device.remove();

        assertNull(reader.connect());
    }
}

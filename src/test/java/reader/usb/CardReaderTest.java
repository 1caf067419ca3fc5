/*
 * Tests CardReader's CCID exchanges against StandInCcidReader devices plugged through
 * StandInUsbDevice. plug() inserts a card that answers every APDU with 90 00, builds a CardReader
 * on the plugged device and opens it. transmit() folds transmitApdu's error code and answer length
 * into one number. The tests check the transport state after power-on, the reply to time-extended
 * and PIN-pad-failed exchanges, which USB connections stay open, and what a stream reader writes
 * on shutdown.
 */
package reader.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import app.card.HexUtil;
import app.card.ReaderInfo;
import app.card.UsbTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.usb.StandInCcidReader;
import stubs.usb.StandInUsbDevice;

// The CCID framing of the ID-card reader: the ATR's protocol, time extensions, PIN-pad errors and its connections
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private CardReader plug(StandInCcidReader device, byte[] atr) {
        device.insert(new StandInCcidReader.Card() {
            public byte[] atr() {
                return atr;
            }

            public byte[] transmit(byte[] apdu) {
                return new byte[]{(byte) 0x90, 0};
            }
        });
        CardReader reader = new CardReader((UsbManager) context.getSystemService("usb"), StandInUsbDevice.plug(context, device));
        reader.openDevice();
        return reader;
    }

    private static int transmit(CardReader reader, byte[] apdu, byte[] answer) {
        // length[0] goes in as the buffer's capacity and comes back as the answer's length. A
        // nonzero result is an error code and is returned unchanged; otherwise, for example, 2
        // means a two-byte answer such as 90 00.
        int[] length = {answer.length, 0};
        int result = reader.transmitApdu(apdu.length, apdu, length, answer);
        return result != 0 ? result : length[0];
    }

    @Test
    public void aT1CardIsPoweredOnButItsApdusAreRefused() {
        byte[] atr = {0x3B, (byte) 0xD5, 0x18, (byte) 0xFF, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, 'T', 'H', 'I', 'D', '1', 0x19};
        CardReader reader = plug(new StandInCcidReader(0x04E6, 0x5116, "Maker", "Reader", "SN1"), atr);

        assertEquals(0, reader.powerOn(1));
        // After powerOn the transport records protocol 1 and an ifsc of 254. The APDU is still
        // refused with -4, though the card would answer 90 00.
        assertEquals(1, ((app.card.UsbTransport) reader.reader).state.protocol);
        assertEquals(254, ((app.card.UsbTransport) reader.reader).state.ifsc);
        assertEquals(-4, transmit(reader, new byte[]{0, (byte) 0xA4, 4, 0, 0}, new byte[512]));
    }

    @Test
    public void aTimeExtensionIsWaitedOutAndAPinPadCancelGivesSw6401() {
        StandInCcidReader device = new StandInCcidReader(0x04E6, 0x5116, "Maker", "Reader", "SN2") {
            @Override
            protected void received(byte[] message) {
                // For each 0x6F message the device first sends a 0x80 reply that echoes the
                // request's byte 6 and carries 0x80 at byte 7; the test name calls this a time
                // extension. Only then does it send the real answer.
                if (message[0] == 0x6F) {
                    send(new byte[]{(byte) 0x80, 0, 0, 0, 0, 0, message[6], (byte) 0x80, 1, 0});
                    // Byte 11 is the APDU's second byte after the 10-byte header, 0x20 in the
                    // second transmit. That exchange ends with a failure reply carrying 0x40 and
                    // 0xEF, which CardReader turns into the status word 64 01.
                    if (message[11] == 0x20) {
                        send(new byte[]{(byte) 0x80, 0, 0, 0, 0, 0, message[6], 0x40, (byte) 0xEF, 0});
                        return;
                    }
                }
                super.received(message);
            }
        };
        CardReader reader = plug(device, new byte[]{0x3B, 0x00});
        reader.powerOn(1);
        byte[] answer = new byte[512];

        // Two bytes reading 90 00 show that the extension was waited out rather than taken as the
        // answer.
        assertEquals(2, transmit(reader, new byte[]{0, (byte) 0xB0, 0, 0, 0}, answer));
        assertEquals("9000", HexUtil.toHex(Arrays.copyOf(answer, 2)));
        assertEquals(2, transmit(reader, new byte[]{0, 0x20, 0, 0, 0}, answer));
        assertEquals("6401", HexUtil.toHex(Arrays.copyOf(answer, 2)));
    }

    @Test
    public void theConnectionsOpenedToReadDescriptorsAreClosed() {
        List<UsbDeviceConnection> opened = new ArrayList<>();
        UsbManager usbManager = new UsbManager(context, null) {
            @Override
            public UsbDeviceConnection openDevice(UsbDevice device) {
                UsbDeviceConnection connection = super.openDevice(device);
                opened.add(connection);
                return connection;
            }
        };
        StandInCcidReader device = new StandInCcidReader(0x04E6, 0x5116, "Maker", "Reader", "SN4");
        device.insert(new StandInCcidReader.Card() {
            public byte[] atr() {
                return new byte[]{0x3B, 0x00};
            }

            public byte[] transmit(byte[] apdu) {
                return new byte[]{(byte) 0x90, 0};
            }
        });
        UsbDevice usbDevice = StandInUsbDevice.plug(context, device);
        CardReader reader = new CardReader(usbManager, usbDevice);
        reader.openDevice();
        reader.powerOn(1);
        ReaderInfo info = new ReaderInfo(usbDevice, 0, Robolectric.buildActivity(Activity.class).get(), "TH", "AC");
        // Pointing ReaderInfo at the counting manager makes its own descriptor reads count too.
        info.usbManager = usbManager;
        info.getVersion();
        info.getDisplayName();

        // A closed connection returns null raw descriptors. The loop therefore passes only if the
        // reader's own connection is the single one of the four still open.
        assertEquals(4, opened.size());
        for (UsbDeviceConnection connection : opened) {
            assertEquals(connection == ((UsbTransport) reader.reader).connection, connection.getRawDescriptors() != null);
        }
    }

    @Test
    public void aStreamReaderIsShutDownWithItsCardPoweredOff() {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        CardReader reader = new CardReader(new ByteArrayInputStream(new byte[]{(byte) 0x81, 0, 0, 0, 0, 0, 0, 1, 0, 0}), sent);
        // Forcing poweredOn makes shutdown send a power-off first, and the one 10-byte message in
        // the input is the reply it reads back.
        reader.poweredOn = true;

        assertEquals(0, reader.shutdown());
        assertEquals(0x63, sent.toByteArray()[0]);
        assertFalse(reader.poweredOn);
    }
}

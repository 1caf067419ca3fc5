package usb.scanner;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.text.SpannableStringBuilder;

import app.mrz.MrzField;

import idbox.BroadcastSender;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.usb.StandInMrzScanner;
import stubs.usb.StandInUsbDevice;

// The commands MainActivity.processMrz sends, on the stand-in scanner
@RunWith(RobolectricTestRunner.class)
public class MrzScannerTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, so a scanner that one test opened is closed before the next test
     * plugs its own device.
     */
    @After
    public void close() {
        MrzScanner.closeScanner();
    }

    @Test
    public void readsTheMrzOfTheDocumentOnTheScanner() throws Exception {
        // The path is relative to the directory the tests run in, and the file is read as ASCII,
        // the same charset the answers are decoded with.
        String file = new String(Files.readAllBytes(Paths.get("stubs/devices/stubs/usb/mrz-sample.txt")), US_ASCII);
        StandInUsbDevice.plug(app, new StandInMrzScanner(file));
        MrzScanner scanner = new MrzScanner(app);

        assertTrue(scanner.open());
        assertEquals("MRZ0001", new String(scanner.sendCommand((byte) 0x52, null), US_ASCII));
        // Command 0x50 with 0x80 answers the single byte 0x20 while a document is on the scanner;
        // the no-document test gets 0x00 instead.
        assertArrayEquals(new byte[]{0x20}, scanner.sendCommand((byte) 0x50, new byte[]{(byte) 0x80}));
        String mrz = new String(scanner.sendCommand((byte) 0x49, new byte[0]), US_ASCII);
        // The MRZ comes back with each line feed of the file turned into a carriage return, plus
        // one more at the end: for a file holding A, LF, B the answer must be A, CR, B, CR.
        assertEquals(file.replace("\n", "\r") + "\r", mrz);

        // parseMrz returns a raw HashMap of MrzField values keyed by field name, hence the casts;
        // the dates keep the MRZ's six-digit YYMMDD form.
        HashMap fields = BroadcastSender.parseMrz(mrz, new SpannableStringBuilder());
        assertEquals("AB1234", ((MrzField) fields.get("doc_num")).value);
        assertEquals("800101", ((MrzField) fields.get("date_of_birth")).value);
        assertEquals("300101", ((MrzField) fields.get("date_of_expiry")).value);
    }

    @Test
    public void noDocumentFailsThePresenceCheck() throws Exception {
        StandInUsbDevice.plug(app, new StandInMrzScanner(null));
        MrzScanner scanner = new MrzScanner(app);

        assertTrue(scanner.open());
        // MainActivity answers -216 to anything but [0x20]
        assertArrayEquals(new byte[]{0x00}, scanner.sendCommand((byte) 0x50, new byte[]{(byte) 0x80}));
    }

    @Test
    public void noScannerAttached() {
        // No device is plugged here: sendCommand is called without open() and throws, and open()
        // afterwards still returns false.
        MrzScanner scanner = new MrzScanner(app);
        // MainActivity: the probe throwing gives -203, open() failing -206
        try {
            scanner.sendCommand((byte) 0x52, null);
            fail();
        } catch (Exception e) {
            assertEquals("No scanner device found.", e.getMessage());
        }
        assertFalse(scanner.open());
    }

    /**
     * Feeds chunks straight to ioHandler.onNewData with no device. A frame is a code byte, then a
     * two-byte length with the high byte first, then that many data bytes.
     */
    @Test
    public void framesSplitOrJoinedInChunksAreRebuilt() {
        MrzScanner scanner = new MrzScanner(app);
        // a header cut short; its rest with a whole second frame; a third frame (no stale bytes parsed again)
        scanner.ioHandler.onNewData(new byte[]{0x52, 0});
        scanner.ioHandler.onNewData(new byte[]{2, 'S', 'N', 0x50, 0, 1, 0x20});
        scanner.ioHandler.onNewData(new byte[]{0x49, 0, 1, 'X'});

        // Three frames are expected: 0x52 with length 0x0002 and data SN, 0x50 with length 1 and
        // data 0x20, and 0x49 with length 1 and data X. Each lands in responseQueue once, as a
        // ScannerFrame holding its code and data.
        assertEquals(3, scanner.responseQueue.size());
        assertArrayEquals("SN".getBytes(US_ASCII), ((ScannerFrame) scanner.responseQueue.poll()).data);
        assertArrayEquals(new byte[]{0x20}, ((ScannerFrame) scanner.responseQueue.poll()).data);
        assertEquals(0x49, ((ScannerFrame) scanner.responseQueue.poll()).code);
    }
}

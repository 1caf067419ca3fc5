/*
 * Runs BroadcastSender.readChip end to end over a StandInCcidReader that holds a
 * StandInPassportChip loaded from a properties file and is plugged in as a USB device. @Before
 * makes a new reader and sender for each test and sets the sender's usbManager from the context.
 * The tests cover a full read, a birth date that does not match, an empty reader, status and
 * reader id with no licence and after unplugging, and the HTML log that logging writes.
 */
package idbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import app.annotation.HtmlLogger;

import image.FaceImageDecoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import lds.DataGroup11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.chip.StandInPassportChip;
import stubs.usb.StandInCcidReader;
import stubs.usb.StandInUsbDevice;

// The passport reader side over the stand-in CCID reader with the sample chip (the ICAO specimen)
@RunWith(RobolectricTestRunner.class)
public class BroadcastSenderChipTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInCcidReader reader;
    private BroadcastSender sender;

    @Before
    public void plugReader() throws Exception {
        reader = new StandInCcidReader(0x1FFA, 0x0050, "Maker", "Passport Reader", "PPR0012345678");
        // The path is relative to the working directory the tests run in.
        reader.insert(new StandInPassportChip(new File("stubs/devices/stubs/chip/passport.properties")));
        StandInUsbDevice.plug(context, reader);
        sender = new BroadcastSender(context, "IDW");
        sender.usbManager = context.getSystemService(UsbManager.class);
    }

    private static ReadOptions options() {
        ReadOptions options = new ReadOptions();
        // The chained assignment turns on all five flags, with readMode set to 'Short'.
        options.verifyCertificates = options.chipAuth = options.readDg11 = options.readDg12 = options.eac = true;
        options.readMode = "Short";
        return options;
    }

    @Test
    public void readChipGivesTheMrzFaceAndExtraData() throws Exception {
        // Document number, birth date and expiry date as in the chip's MRZ (dates as YYMMDD), then
        // the options and 30, passed as given.
        ReadResult result = sender.readChip("L898902C3", "740812", "120415", options(), 30);

        assertEquals(0, result.status);
        assertEquals(3, result.accessControl);
        assertEquals(1, result.passiveAuthResult);
        // DG1 bytes: byte 4 holds the MRZ length (88 here, two lines of 44), and the text starts
        // at byte 5. Reading the length this way works only while it fits in one byte below 128.
        byte[] dg1 = (byte[]) result.dg1.data;
        assertEquals("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10",
                new String(dg1, 5, dg1[4], StandardCharsets.US_ASCII));
        // The face is decoded from the DG2 image bytes, and the specimen face is 60×80 pixels.
        Bitmap face = FaceImageDecoder.decodeBitmap(context, (byte[]) result.facePhoto.data);
        assertEquals(60, face.getWidth());
        assertEquals(80, face.getHeight());
        DataGroup11 dg11 = new DataGroup11(107, new ByteArrayInputStream((byte[]) result.dg11.data));
        assertEquals("ERIKSSON<<ANNA<MARIA", dg11.fullName);
        assertEquals(Arrays.asList("ZENITH", "UTOPIA"), dg11.placeOfBirth);
        assertEquals("19740812", dg11.fullDateOfBirth);
        DataGroup12 dg12 = new DataGroup12(108, new ByteArrayInputStream((byte[]) result.dg12.data));
        assertEquals("UTOPIA PASSPORT OFFICE", dg12.issuingAuthority);
        assertEquals("20120415093000", dg12.docPersoDateAndTime);
        assertNull(result.dg13);
    }

    @Test
    public void wrongBirthDateFailsAccessControl() {
        // The birth date is one day off (740813). It goes into the access key, so access control
        // fails and no DG1 comes back.
        ReadResult result = sender.readChip("L898902C3", "740813", "120415", options(), 30);

        assertEquals(BroadcastSender.READ_FAILED, result.status);
        assertNull(result.dg1);
    }

    @Test
    public void readerWithoutCardGivesNoDocument() {
        // With the card removed, the status is expected to be NO_DOCUMENT instead of a failed
        // read.
        reader.remove();

        assertEquals(BroadcastSender.NO_DOCUMENT, sender.readChip("L898902C3", "740812", "120415", options(), 30).status);
    }

    @Test
    public void readerStatusRefusesWithoutLicence() {
        // The test sets up no licence, so getStatus refuses but still fills in the reader's name
        // and id.
        CardResult status = sender.getStatus();

        assertEquals(BroadcastSender.NO_LICENCE, status.status);
        assertEquals("Passport Reader", status.name);
        // Here the id is the last eight characters of the serial number: 'PPR0012345678' gives
        // '12345678'.
        assertEquals("12345678", status.readerId);
        assertEquals("Passport Reader#12345678", sender.getReaderInfo());
        StandInUsbDevice.unplug(context, reader);
        // Once the reader is unplugged, getReaderId returns NO_READER; the 256-byte buffer is
        // passed as given.
        assertEquals(BroadcastSender.NO_READER, sender.getReaderId(new byte[256]));
    }

    @Test
    public void aLoggedChipReadIsWrittenAsAnHtmlLog() throws Exception {
        // Marks external storage as mounted, and logging is switched on before the read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sender.logging = true;
        sender.readChip("L898902C3", "740812", "120415", options(), 30);

        // Exactly one .html file is expected in the logger's directory, and it must contain
        // 'APDU'.
        File[] logs = new File(HtmlLogger.logDirectory).listFiles((dir, name) -> name.endsWith(".html"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("APDU"));
    }
}

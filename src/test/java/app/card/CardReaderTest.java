package app.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.card.StandInThaiIdCard;
import stubs.usb.StandInCcidReader;
import stubs.usb.StandInUsbDevice;

// The Thai ID card read through the USB reader's link (reader.usb.CardReader over UsbTransport)
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final UsbManager usbManager = (UsbManager) activity.getSystemService("usb");
    /**
     * Vendor 0x04E6 is one of the four vendor ids UsbPermissionTask asks permission for.
     */
    private final StandInCcidReader device = new StandInCcidReader(0x04E6, 0x5116, "Maker", "Card Reader", "SN7");
    private StandInThaiIdCard card;
    private final CardReaderLink link = new CardReaderLink();
    private final CardReader reader = new CardReader("CA");
    private UsbDevice usbDevice;

    @Before
    public void plugReaderWithCard() throws Exception {
        card = new StandInThaiIdCard(new File("stubs/devices/stubs/card/thai-id.properties"));
        device.insert(card);
        // The card is inserted before plugging, so the device is attached with a card present
        // unless a test removes it.
        usbDevice = StandInUsbDevice.plug(activity, device);
    }

    @Test
    public void readsNumberFieldsAndPhotoOfTheCard() throws Exception {
        // 0 when the link opens; without a card the same call gives -16.
        assertEquals(0, link.open(usbManager, usbDevice));
        reader.channel = link;

        assertEquals(0, reader.open());
        assertEquals("1100700123457", reader.getId());
        // The limit -1 keeps trailing empty fields, so empty values still count towards the 23.
        String[] fields = reader.readData(0).split("#", -1);
        assertEquals(23, fields.length);
        // Fields 1 to 4 hold the Thai name parts and 5 to 8 the English ones; an empty part leaves
        // two # in a row.
        assertEquals("นางสาว#ตัวอย่าง##ทดสอบ", String.join("#", Arrays.copyOfRange(fields, 1, 5)));
        assertEquals("Miss#Sample##Test", String.join("#", Arrays.copyOfRange(fields, 5, 9)));
        assertEquals("99#หมู่ที่ 1###ถนนตัวอย่าง#ตำบลตัวอย่าง#อำเภอตัวอย่าง#จังหวัดตัวอย่าง",
                String.join("#", Arrays.copyOfRange(fields, 9, 17)));
        assertEquals("2 25330412 สำนักทะเบียนอำเภอตัวอย่าง 25650301 25740411 12345678901234",
                String.join(" ", Arrays.copyOfRange(fields, 17, 23)));
        byte[] photo = Files.readAllBytes(new File("stubs/devices/stubs/card/thai-id.jpg").toPath());
        ByteArrayInputStream stream = reader.getPhotoStream();
        // Only the first photo.length bytes of the stream are compared, as the stream may hold
        // more.
        assertArrayEquals(photo, Arrays.copyOf(stream.readAllBytes(), photo.length));
    }

    @Test
    public void anAddressWithoutPartsIsSplitAtItsFirstSpace() {
        // "99 Main Road" is 12 bytes, so bytes 12 to 159 of the 160-byte field become spaces.
        byte[] address = Arrays.copyOf("99 Main Road".getBytes(Charset.forName("Cp874")), 160);
        Arrays.fill(address, 12, 160, (byte) ' ');
        // The card data is changed before the link opens, so the reader reads the new address.
        System.arraycopy(address, 0, card.data, 5497, 160);
        link.open(usbManager, usbDevice);
        reader.channel = link;
        reader.open();

        String[] fields = reader.readData(0).split("#", -1);
        // With no parts in the field, the text is split at its first space: "99" and "Main Road".
        assertEquals("99", fields[9]);
        assertEquals("Main Road", fields[10]);
    }

    @Test
    public void anotherCardIsNotReadInRegionCa() {
        // This card's ATR is 3B 00 and it answers every APDU with status 6A 82.
        device.insert(new StandInCcidReader.Card() {
            public byte[] atr() {
                return new byte[]{0x3B, 0x00};
            }

            public byte[] transmit(byte[] apdu) {
                return new byte[]{0x6A, (byte) 0x82};
            }
        });
        link.open(usbManager, usbDevice);
        reader.channel = link;

        // Open still gives 0 here; the failure shows as the id "-7" and no photo stream.
        assertEquals(0, reader.open());
        assertEquals("-7", reader.getId());
        assertNull(reader.getPhotoStream());
    }

    @Test
    public void aReaderWithoutCardReportsNoCard() {
        // Removing the card before the link opens makes open give -16, reader.open -4 and the link
        // status 3.
        device.remove();

        assertEquals(-16, link.open(usbManager, usbDevice));
        reader.channel = link;
        assertEquals(-4, reader.open());
        assertEquals(3, link.getStatus());
    }

    @Test
    public void theLicenceCheckRefusesTheReader() throws Exception {
        link.open(usbManager, usbDevice);
        ReaderInfo info = new ReaderInfo(usbDevice, 0, activity, "CA", "WW");
        // The library file does not exist until the test writes three bytes to it.
        File library = new File(activity.getFilesDir(), "rdnidlib.dlw");

        // Without the flag the result is -2; with it, -1 while the file is absent and -2 once it
        // holds three bytes. The reader is left with no channel and the info's category is "FL".
        assertEquals(-2, reader.loadCard(link, info, false, library.getPath(), ",MW"));
        assertEquals(-1, reader.loadCard(link, info, true, library.getPath(), ",MW"));
        Files.write(library.toPath(), new byte[]{1, 2, 3});
        assertEquals(-2, reader.loadCard(link, info, true, library.getPath(), ",MW"));
        assertNull(reader.channel);
        assertEquals("FL", info.getCategory());
    }
}

/*
 * Checks that queryDeviceInfo writes a '#'-separated description of the selected reader into
 * info[0] and returns 0. Each test makes a reader look selected through the scanner the controller
 * holds as its host, and opens the static link the controller reads: PermissionWaiter.connection
 * for the USB reader, CardSession.link for the BLE one. Both links are static, so the @After
 * method closes them so that one test's reader does not reach the next test.
 */
package app.moduleinstall;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.bluetooth.scan.ReaderScanner;
import app.card.CardSession;
import app.card.PermissionWaiter;
import app.card.ReaderInfo;
import app.core.ReaderSession;

import com.ftsafe.readerScheme.FTReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.usb.StandInCcidReader;
import stubs.usb.StandInUsbDevice;

// GetReaderInfo (queryDeviceInfo) of the selected reader
@RunWith(RobolectricTestRunner.class)
public class ReaderControllerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final ReaderController controller = new ReaderController(activity, "AC");
    /**
     * The cast depends on the controller's host being a ReaderScanner and throws
     * ClassCastException otherwise.
     */
    private final ReaderScanner scanner = (ReaderScanner) controller.host;
    /**
     * One-element out-parameter that queryDeviceInfo fills; both calls in a test reuse it.
     */
    private final String[] info = new String[1];

    @After
    public void closeLinks() {
        PermissionWaiter.connection.disconnect();
        CardSession.link.close();
    }

    /**
     * Sets the fields a finished scan would leave. The type is passed as given: 1 for the USB test
     * and 3 for the BLE one.
     */
    private void select(int type, ReaderInfo reader) {
        scanner.ready = true;
        scanner.readerType = type;
        scanner.currentReader = reader;
    }

    @Test
    public void aPda121rsReaderGivesItsFirmwareVersionOrElseItsUsbVersion() {
        // Held in an array so the card's answer can be swapped between the two queries: first 01
        // 02 0D with status 90 00, later 6D 00.
        byte[][] version = {{1, 2, 13, (byte) 0x90, 0}};
        StandInCcidReader device = new StandInCcidReader(0x2B78, 0x0043, "Maker", "Reader", "SN3");
        device.insert(new StandInCcidReader.Card() {
            public byte[] atr() {
                return new byte[]{0x3B, 0x00};
            }

            public byte[] transmit(byte[] apdu) {
                return version[0];
            }
        });
        UsbDevice usbDevice = StandInUsbDevice.plug(activity, device);
        PermissionWaiter.connection.open((UsbManager) activity.getSystemService("usb"), usbDevice);
        select(1, new ReaderInfo(usbDevice, 0, activity, "TH", "AC"));

        assertEquals(0, controller.queryDeviceInfo(info));
        // Traced: the answer bytes 1, 2 and 13 become '01.02.13', printed as two-digit decimals,
        // and '(01.00)' follows them.
        assertEquals("USB#Reader#PDA121RS#01.02.13(01.00)", info[0]);
        // An error status in place of 90 00, so the firmware part is dropped and only '01.00' is
        // left.
        version[0] = new byte[]{0x6D, 0x00};
        assertEquals(0, controller.queryDeviceInfo(info));
        assertEquals("USB#Reader#PDA121RS#01.00", info[0]);
    }

    @Test
    public void aBleReaderWhoseFirmwareCannotBeReadGivesAnEmptyVersion() {
        // No card or reader answers for this device, so the firmware cannot be read.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Shadows.shadowOf(device).setName("FT1");
        ReaderSession session = new ReaderSession();
        session.reader = new FTReader(activity);
        session.device = device;
        CardSession.link.session = session;
        select(3, new ReaderInfo(device, 3, "TH", "AC"));

        assertEquals(0, controller.queryDeviceInfo(info));
        // The name 'FT1' appears twice, and the version is left empty in ' ()'.
        assertEquals("BLE#FT1#TDAx301BLx_FT1# ()", info[0]);
    }
}

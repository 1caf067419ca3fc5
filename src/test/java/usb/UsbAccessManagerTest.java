package usb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.usb.StandInCcidReader;
import stubs.usb.StandInUsbDevice;

// The USB permission result as the system sends it through the manager's PendingIntent
@RunWith(RobolectricTestRunner.class)
public class UsbAccessManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aGrantReachesThePermissionState() throws Exception {
        UsbDevice device = StandInUsbDevice.plug(context, new StandInCcidReader(0x1FFA, 0x0001, "Maker", "Reader", "SN1"));
        UsbAccessManager manager = new UsbAccessManager(context, context.getPackageName());

        manager.permissionIntent.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Runs what the send left queued on the main looper, so the result is handled before
        // permissionState is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, manager.permissionState);
    }
}

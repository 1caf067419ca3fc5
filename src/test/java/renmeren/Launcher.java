/*
 * The start (not a test; the default test run leaves it out, the README runs it by name): the app
 * runs as on a device under Robolectric, MainActivity launched, its service and WebSocket server
 * up on the port from the app's settings (14820 unless changed), with the stand-in devices that
 * the command line names plugged in:
 *   -Dchip=<passport data file>   a USB CCID passport reader holding that e-passport chip
 *   -Didcard=<ID card data file>  a USB CCID ID-card reader holding that Thai ID card
 *   -Dmrz=<MRZ file>              the USB serial MRZ scanner with that document on it
 *   -Dframe=<image file>          the back camera, showing that picture (its text beside it)
 * The licence server is the refusing stand-in (on a free port); no licence file is shipped, so every
 * licence check refuses.
 * It serves until stopped (Ctrl-C), or until Exit is chosen in the app.
 */
package renmeren;

import android.os.Environment;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.camera.ShadowStandInCamera;
import stubs.card.StandInThaiIdCard;
import stubs.chip.StandInPassportChip;
import stubs.host.AndroidHost;
import stubs.licence.StandInLicenceServer;
import stubs.usb.StandInCcidReader;
import stubs.usb.StandInMrzScanner;
import stubs.usb.StandInUsbDevice;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void serve() throws Exception {
        AndroidHost host = new AndroidHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MlKitContext.initializeIfNeeded(host.app);
        StandInLicenceServer.start(0);
        if (System.getProperty("chip") != null) {
            StandInCcidReader reader = new StandInCcidReader(0x1FFA, 0x0050, "Stand-in", "Passport Reader", "PPR0012345678");
            reader.insert(new StandInPassportChip(new File(System.getProperty("chip"))));
            StandInUsbDevice.plug(host.app, reader);
        }
        if (System.getProperty("idcard") != null) {
            StandInCcidReader reader = new StandInCcidReader(0x04E6, 0x5116, "Stand-in", "ID Card Reader", "IDR0012345678");
            reader.insert(new StandInThaiIdCard(new File(System.getProperty("idcard"))));
            StandInUsbDevice.plug(host.app, reader);
        }
        if (System.getProperty("mrz") != null) {
            StandInUsbDevice.plug(host.app, new StandInMrzScanner(
                    new String(Files.readAllBytes(new File(System.getProperty("mrz")).toPath()), StandardCharsets.US_ASCII)));
        }
        if (System.getProperty("frame") != null) {
            ShadowStandInCamera.plug(0, new File(System.getProperty("frame")));
        }
        host.start();
        System.out.println("IDW Agent serves on ws://127.0.0.1:" + host.service.get().port + " (stop with Ctrl-C)");
        while (host.service != null) {
            host.turn();
            Thread.sleep(5);
        }
    }
}

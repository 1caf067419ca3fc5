/*
 * Drives CaptureActivity as a real scan would start under Robolectric. Each test plugs
 * ShadowStandInCamera with a frame, starts the scan through BroadcastSender.startCameraScan from a
 * bare host Activity, and rebuilds CaptureActivity from the intent that host launched. It then
 * turns the main looper until the activity finishes and checks the result code and result extras.
 * ML Kit is initialized before every test because nothing else starts it here.
 */
package rd.palib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import idbox.BroadcastSender;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.camera.ShadowStandInCamera;
import stubs.camera.StandInTextRecognizer;

// The camera scan as MainActivity starts it, with the stand-in camera showing stubs/devices' passport frame
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /**
     * The path is relative to the working directory. The recognizer's text for this frame sits
     * beside it in passport.txt, which the bad-check-digit test copies and edits.
     */
    static final File FRAME = new File("stubs/devices/stubs/camera/passport.png");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // What the manifest's MlKitInitProvider does when Android starts the app; Robolectric creates no providers
    @Before
    public void startMlKit() {
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns a created and resumed CaptureActivity whose intent is exactly what startCameraScan
     * built, so the activity reads the extras that the production caller writes.
     */
    static CaptureActivity startScan(int cameraId, int timeout) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BroadcastSender.startCameraScan(1, "IDW Agent", "Please scan your passport", true, cameraId, timeout, host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // 150 is the same request code that WebSocketApiTest feeds to
        // MainActivity.onActivityResult as a camera result.
        assertEquals(150, started.requestCode);
        return Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
    }

    /**
     * Each pass moves the looper's clock 100 ms but only sleeps 20 ms of real time, so within the
     * 10-second real limit the looper can advance up to about 50 s, enough for the scan timeouts
     * to run out. The final assert turns a hung scan into a failure.
     */
    static void runUntilFinished(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passportFrameGivesTheMrzAndThePhoto() throws Exception {
        ShadowStandInCamera.plug(0, FRAME);
        CaptureActivity activity = startScan(2, 30);
        runUntilFinished(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("L898902C3", result.getStringExtra("documentNumber"));
        assertEquals("740812", result.getStringExtra("dateOfBirth"));
        assertEquals("120415", result.getStringExtra("dateOfExpiry"));
        assertEquals("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", result.getStringExtra("mrz1"));
        assertEquals("L898902C36UTO7408122F1204159ZE184226B<<<<<10", result.getStringExtra("mrz2"));
        assertEquals(0, result.getIntExtra("ReturnCode", -1));
        // The extra holds a bare file name; the file itself is in the activity's files directory,
        // where the next assertion decodes it.
        assertEquals("photoW.jpg", result.getStringExtra("photoW"));
        // the 320x240 preview frame the camera gave
        assertEquals(320, BitmapFactory.decodeFile(new File(activity.getFilesDir(), "photoW.jpg").getPath()).getWidth());
    }

    @Test
    public void badCheckDigitKeepsScanningUntilTheTimeout() throws Exception {
        File frame = folder.newFile("bad.png");
        // The frame is copied so that bad.txt can sit beside it under the same base name, as
        // passport.txt sits beside passport.png.
        Files.copy(FRAME.toPath(), frame.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String text = new String(Files.readAllBytes(new File("stubs/devices/stubs/camera/passport.txt").toPath()));
        // The replacement changes the last character of the second MRZ line, its composite check
        // digit, from 0 to 1, so every read of this frame fails the check.
        Files.write(folder.newFile("bad.txt").toPath(), text.replace("<<<<<10", "<<<<<11").getBytes());
        ShadowStandInCamera.plug(0, frame);
        CaptureActivity activity = startScan(0, 3);
        runUntilFinished(activity);

        // More than one attempt shows the analyzer retried the frame instead of stopping at the
        // first failure. The result then comes from the timeout of 3 and carries the same -262 as
        // a cancel.
        assertTrue(activity.cameraSource.analyzer.attempts > 1);
        assertEquals(-262, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancelGivesMinus262AndTheBroadcast() throws Exception {
        ShadowStandInCamera.plug(0, FRAME);
        CaptureActivity activity = startScan(0, 30);
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("MRZCameraPA"));
        activity.cancelButton.performClick();
        // LocalBroadcastManager delivers through a main-looper handler, so the list stays empty
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(-262, shadowOf(activity).getResultCode());
        assertEquals(-262, broadcasts.get(0).getIntExtra("ReturnCode", 0));
    }

    @Test
    public void headerAndFooterWithoutAnOverlayStayHidden() throws Exception {
        ShadowStandInCamera.plug(0, FRAME);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Header and footer are null at start and only added to the intent afterwards. The first
        // argument 0 is the case the test name calls without an overlay.
        BroadcastSender.startCameraScan(0, null, null, true, 0, 30, host);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        intent.putExtra("Header", "IDW Agent").putExtra("Footer", "Please scan your passport");
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();

        assertEquals(View.INVISIBLE, activity.firstHeaderLayout.getVisibility());
        assertEquals(View.GONE, activity.firstFooterLayout.getVisibility());
    }

    @Test
    public void noCameraOfTheAskedFacingGivesMinus266() throws Exception {
        ShadowStandInCamera.plug(0, FRAME);
        // No looper turning is needed: a missing camera ends the activity during setup.
        CaptureActivity activity = startScan(1, 30);

        assertTrue(activity.isFinishing());
        assertEquals(-266, shadowOf(activity).getResultCode());
    }

    @Test
    public void recogniserStillDownloadingGivesMinus267() throws Exception {
        ShadowStandInCamera.plug(0, FRAME);
        // This static flag makes the recognizer report that its module is not available.
        StandInTextRecognizer.moduleAvailable = false;
        CaptureActivity activity = startScan(0, 30);
        runUntilFinished(activity);

        assertEquals(-267, shadowOf(activity).getResultCode());
    }
}

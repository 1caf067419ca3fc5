/*
 * Checks that LegacyTextDelegate.recognize, with the vision module found inside the app, passes
 * the very Bitmap it was given to ChimeraNativeTextRecognizerCreator's recognizer, which keeps it
 * in a static field.
 */
package ocr.legacy;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.vision.text.ChimeraNativeTextRecognizerCreator;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The legacy recognizer with the vision module inside the app
@RunWith(RobolectricTestRunner.class)
public class LegacyTextDelegateTest {

    @Test
    public void inProcessModuleIsSentTheBitmap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The ML Kit context is set up before the delegate is created.
        MlKitContext.initializeIfNeeded(app);
        // what the build's manifest merge adds from play-services-basement
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        // Declares the library's own GOOGLE_PLAY_SERVICES_VERSION_CODE as the version in the app's
        // metadata.
        info.metaData.putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        // Wraps the bitmap with rotation 0.
        new LegacyTextDelegate(app).recognize(InputImage.fromBitmap(bitmap, 0));

        // assertSame demands the same object, not an equal copy.
        assertSame(bitmap, ChimeraNativeTextRecognizerCreator.received);
    }
}

/*
 * Stand-in for ML Kit's entry point (tests and the launcher only): the Robolectric shadow of
 * com.google.mlkit.vision.text.TextRecognition, registered in robolectric.properties with its package
 * among instrumentedPackages. ML Kit's recogniser needs Google Play services and cannot run on this
 * JVM, so getClient hands out a StandInTextRecognizer.
 */
package stubs.camera;

import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TextRecognition.class, isInAndroidSdk = false)
public class ShadowTextRecognition {
    @Implementation
    protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new StandInTextRecognizer();
    }
}

/*
 * ML Kit's text recognition delegate (package-private in play-services-mlkit-text-recognition-common):
 * loads the recognizer, recognizes one image, and releases it.
 */
package recognition;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;

public interface TextRecognizer {
    void loadRecognizer() throws MlKitException;

    Text recognize(InputImage image);

    void finish();
}

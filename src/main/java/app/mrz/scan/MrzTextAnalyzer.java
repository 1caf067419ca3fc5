/*
 * Runs ML Kit text recognition on the camera frames of a CaptureActivity scan and keeps what
 * MrzResultHandler has found so far: the text of the last frame, the MRZ lines, the number of
 * attempts and whether a checked MRZ was found. finished is true while a frame is being
 * recognised, so FrameProcessor skips frames meanwhile.
 */
package app.mrz.scan;

import app.ime.ImeCommitCallback;
import app.mrz.model.Coordinates;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.concurrent.atomic.AtomicBoolean;

import rd.palib.mlkit.other.GraphicOverlay;
import rd.palib.ui.CaptureActivity;

public final class MrzTextAnalyzer {
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public String text = "";
    public String mrzLine1 = "";
    public String mrzLine2 = "";
    public boolean valid;
    /**
     * Whether the first MRZ line is looked for and checked too (the mrz1Enable extra).
     */
    public final boolean enabled;
    public int attempts;
    public final DocumentType documentType;
    public final Object host;
    public final TextRecognizer recognizer;

    public MrzTextAnalyzer(DocumentType documentType, CaptureActivity host, boolean enabled) {
        this.documentType = documentType;
        this.host = host;
        this.enabled = enabled;
        this.recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    /**
     * Starts recognising one frame; the result goes to a MrzResultHandler for this frame and a
     * failure to ImeCommitCallback, both on the main thread.
     */
    public final void analyze(InputImage image, Coordinates coordinates, GraphicOverlay overlay) {
        this.finished.set(true);
        this.recognizer.process(image)
                .addOnSuccessListener(new MrzResultHandler(this, coordinates, overlay, image))
                .addOnFailureListener(new ImeCommitCallback(this));
    }
}

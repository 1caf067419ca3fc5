/*
 * Callable that runs text recognition on one image input through the detector and returns the
 * recognition result, timing the run inside a trace section. The section is chosen and started
 * before recognition. It is closed on both the normal and the failing path, so an error during
 * recognition never leaves it open. The detector is ML Kit's text recognition task itself, as
 * MobileVisionBase keeps the task it wraps private.
 */
package app.vision;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.internal.TextRecognizerTaskWithResource;

import java.util.HashMap;
import java.util.concurrent.Callable;

import support.NoopTraceSection;
import support.TraceFlags;
import support.TraceSection;
import support.TraceUtil;

public final class DetectorTask implements Callable {
    public final TextRecognizerTaskWithResource detector;
    public final InputImage request;

    public DetectorTask(TextRecognizerTaskWithResource imageAnalyzer, InputImage imageAnalyzerRequest) {
        this.detector = imageAnalyzer;
        this.request = imageAnalyzerRequest;
    }

    @Override
    public final Object call() throws MlKitException {
        InputImage request = this.request;
        TextRecognizerTaskWithResource detector = this.detector;
        // Throws NullPointerException at once when the detector is null.
        detector.getClass();
        HashMap sections = TraceSection.SECTIONS;
        TraceUtil.prepare();
        int mode = TraceFlags.mode;
        TraceUtil.prepare();
        TraceSection traceSection;
        // The section is either the shared no-op instance or a named one kept in the static
        // SECTIONS map, created on first use and reused after that.
        if (!Boolean.parseBoolean("")) {
            traceSection = NoopTraceSection.INSTANCE;
        } else {
            HashMap allSections = TraceSection.SECTIONS;
            if (allSections.get("detectorTaskWithResource#run") == null) {
                allSections.put("detectorTaskWithResource#run", new TraceSection("detectorTaskWithResource#run"));
            }
            traceSection = (TraceSection) allSections.get("detectorTaskWithResource#run");
        }
        traceSection.start();
        Text objList;
        try {
            objList = (Text) detector.run(request);
        } catch (Throwable th) {
            // Closing first and then rethrowing keeps the recognition error as the one the caller
            // sees, even when close itself fails.
            try {
                traceSection.close();
            } catch (Throwable th2) {
                // Attach the close failure to the original error when supported
                try {
                    // addSuppressed is found by reflection at run time. If the lookup or the call
                    // fails, the close failure is dropped.
                    Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class).invoke(th, th2);
                } catch (Exception unused) {
                }
            }
            throw th;
        }
        traceSection.close();
        return objList;
    }
}

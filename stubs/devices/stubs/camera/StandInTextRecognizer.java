/*
 * Stand-in ML Kit text recogniser (tests and the launcher only), handed out by ShadowTextRecognition.
 * process(InputImage) recognises an NV21 frame that ShadowStandInCamera delivered by giving back the
 * text that goes with its picture (any other frame has no text), as ML Kit does: a Task completed on
 * a background thread, whose success and failure listeners run on the main thread. While
 * moduleAvailable is false it fails as ML Kit does while its module is still being downloaded
 * (MlKitException.UNAVAILABLE). Only process(InputImage) and close() are called.
 */
package stubs.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StandInTextRecognizer implements TextRecognizer {
    public static volatile boolean moduleAvailable = true;
    private static final Map<ByteBuffer, String> TEXTS = new ConcurrentHashMap<>();
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "StandInTextRecognizer");
        thread.setDaemon(true);
        return thread;
    });

    static void remember(byte[] nv21, String text) {
        TEXTS.put(ByteBuffer.wrap(nv21.clone()), text);
    }

    static void reset() {
        TEXTS.clear();
        moduleAvailable = true;
    }

    @Override
    public Task<Text> process(InputImage image) {
        byte[] frame = new byte[image.getWidth() * image.getHeight() * 3 / 2];
        ByteBuffer buffer = image.getByteBuffer().duplicate();
        buffer.rewind();
        buffer.get(frame, 0, Math.min(frame.length, buffer.remaining()));
        return Tasks.call(EXECUTOR, () -> {
            if (!moduleAvailable) {
                throw new MlKitException("Waiting for the text optional module to be downloaded. Please wait.", MlKitException.UNAVAILABLE);
            }
            return new Text(TEXTS.getOrDefault(ByteBuffer.wrap(frame), ""), Collections.emptyList());
        });
    }

    @Override
    public void close() {
    }

    @Override
    public Task<Text> process(MlImage image) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getDetectorType() {
        return TYPE_TEXT_RECOGNITION;
    }

    @Override
    public Task<Text> process(Bitmap bitmap, int rotation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Text> process(Image image, int rotation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Text> process(Image image, int rotation, Matrix matrix) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Text> process(ByteBuffer buffer, int width, int height, int rotation, int format) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Feature[] getOptionalFeatures() {
        return new Feature[0];
    }
}

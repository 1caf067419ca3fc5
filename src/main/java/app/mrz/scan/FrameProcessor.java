/*
 * Runs the consumer side of a one-slot frame hand-off. FrameCallback puts the newest preview
 * buffer in pending and notifies lock. run takes that buffer and passes it, with the preview size
 * and rotation, to the analyzer. It then returns the array to the camera for reuse. Clearing
 * running and notifying lock stops the loop, and so does an interrupt while waiting.
 */
package app.mrz.scan;

import android.util.Log;

import java.nio.ByteBuffer;

import com.google.mlkit.vision.common.InputImage;
import app.mrz.model.Coordinates;

public final class FrameProcessor implements Runnable {
    public boolean running = true;
    public ByteBuffer pending;
    public final Object lock = new Object();
    public final CameraPreview source;

    public FrameProcessor(CameraPreview cameraPreview) {
        this.source = cameraPreview;
    }

    @Override
    public final void run() {
        while (true) {
            ByteBuffer outputFrame;
            synchronized (this.lock) {
                // The loop guards against spurious wake-ups and ends only once running is false or
                // a frame is waiting.
                while (this.running && this.pending == null) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException interruptedException) {
                        Log.d("MIDemoApp:CameraSource", "Frame processing loop terminated.", interruptedException);
                        return;
                    }
                }
                // When running is false the loop ends, even if a frame is pending; that frame is
                // left in place.
                if (this.running) {
                    outputFrame = this.pending;
                    // Nulling pending here keeps FrameCallback from recycling the buffer that is
                    // being analyzed.
                    this.pending = null;
                } else {
                    return;
                }
            }
            try {
                // Analysis runs under the CameraPreview's processorLock, not the hand-off lock,
                // so FrameCallback can keep storing frames meanwhile.
                synchronized (this.source.processorLock) {
                    Log.d("MIDemoApp:CameraSource", "Process an image");
                    int width = this.source.previewSize.getWidth();
                    int height = this.source.previewSize.getHeight();
                    int rotation = this.source.rotation;
                    Coordinates coordinates = new Coordinates(width, height, rotation, 2);
                    // Skip the frame while a previous one is still being recognized
                    if (!this.source.analyzer.finished.get()) {
                        this.source.analyzer.analyze(InputImage.fromByteBuffer(outputFrame, width, height, rotation, InputImage.IMAGE_FORMAT_NV21), coordinates, this.source.graphicOverlay);
                    }
                }
            } catch (Throwable th) {
                Log.e("MIDemoApp:CameraSource", "Exception thrown from receiver.", th);
            } finally {
                // This runs even when analysis throws, so the camera gets back every buffer that
                // was taken.
                this.source.camera.addCallbackBuffer(outputFrame.array());
            }
        }
    }
}

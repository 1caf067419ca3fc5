/*
 * Receives camera preview frames and, under the processor's lock, hands the ByteBuffer registered
 * for each frame's array to the FrameProcessor of the same CameraPreview.
 */
package app.mrz.scan;

import android.hardware.Camera;
import android.util.Log;

public final class FrameCallback implements Camera.PreviewCallback {
    public final CameraPreview source;

    public FrameCallback(CameraPreview outer) {
        this.source = outer;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        FrameProcessor processor = this.source.processor;
        Object obj = processor.lock;
        synchronized (obj) {
            // A frame the processor has not yet taken is dropped and its array given back to the
            // camera, so only the newest frame waits.
            if (processor.pending != null) {
                camera.addCallbackBuffer(processor.pending.array());
                processor.pending = null;
            }
            // Byte arrays compare by identity, so only arrays registered in callbackBuffers are
            // found.
            if (processor.source.callbackBuffers.containsKey(data)) {
                processor.pending = processor.source.callbackBuffers.get(data);
                // This wakes FrameProcessor.run, which waits on this same lock object.
                obj.notifyAll();
                return;
            }
            Log.d("MIDemoApp:CameraSource", "Skipping frame. Could not find ByteBuffer associated with the image data from the camera.");
        }
    }
}

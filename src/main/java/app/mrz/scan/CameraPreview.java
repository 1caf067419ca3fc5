/*
 * Runs the camera for a CaptureActivity scan, after the ML Kit sample's CameraSource. start opens
 * the first camera of the chosen facing, takes the preview size nearest the view's size, works out
 * the rotation from the camera's and the display's, shows the preview on the surface and hands each
 * NV21 frame through FrameCallback to a FrameProcessor thread, which gives it to analyzer (the
 * MrzTextAnalyzer) under processorLock. stop ends that thread and releases the camera.
 */
package app.mrz.scan;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

import rd.palib.mlkit.other.GraphicOverlay;
import rd.palib.ui.CaptureActivity;

public final class CameraPreview {
    public final CaptureActivity activity;
    public final GraphicOverlay graphicOverlay;
    public final int requestedWidth;
    public final int requestedHeight;
    public final Object processorLock = new Object();
    public MrzTextAnalyzer analyzer;
    /**
     * The frame arrays given to the camera and the buffers that wrap them; arrays are looked up by
     * identity.
     */
    public final Map<byte[], ByteBuffer> callbackBuffers = new IdentityHashMap<>();
    public FrameProcessor processor;
    public Thread processingThread;
    public Camera camera;
    public Size previewSize;
    /**
     * Degrees the frames are turned by against the display.
     */
    public int rotation;
    /**
     * Camera.CameraInfo facing: 0 back, 1 front.
     */
    public int facing = 0;

    public CameraPreview(CaptureActivity activity, GraphicOverlay graphicOverlay, int width, int height) {
        this.activity = activity;
        this.graphicOverlay = graphicOverlay;
        this.requestedWidth = width;
        this.requestedHeight = height;
    }

    public final void setFacing(int facing) {
        this.facing = facing;
    }

    /**
     * Does nothing while the camera runs, and throws IOException when no camera has the facing.
     */
    public final synchronized void start(SurfaceHolder holder) throws IOException {
        if (this.camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == this.facing) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            throw new IOException("Could not find requested camera.");
        }
        this.camera = Camera.open(cameraId);
        Camera.Parameters parameters = this.camera.getParameters();
        // Camera sizes are landscape, so the view's longer side is matched with the width.
        int longSide = Math.max(this.requestedWidth, this.requestedHeight);
        int shortSide = Math.min(this.requestedWidth, this.requestedHeight);
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || Math.abs(size.width - longSide) + Math.abs(size.height - shortSide)
                    < Math.abs(best.width - longSide) + Math.abs(best.height - shortSide)) {
                best = size;
            }
        }
        this.previewSize = new CameraSizes(best, null).previewSize;
        parameters.setPreviewSize(this.previewSize.getWidth(), this.previewSize.getHeight());
        parameters.setPreviewFormat(ImageFormat.NV21);
        int degrees = 90 * this.activity.getWindowManager().getDefaultDisplay().getRotation();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            this.rotation = (info.orientation + degrees) % 360;
            this.camera.setDisplayOrientation((360 - this.rotation) % 360);
        } else {
            this.rotation = (info.orientation - degrees + 360) % 360;
            this.camera.setDisplayOrientation(this.rotation);
        }
        parameters.setRotation(this.rotation);
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        this.camera.setParameters(parameters);

        this.processor = new FrameProcessor(this);
        this.camera.setPreviewCallbackWithBuffer(new FrameCallback(this));
        // NV21 takes 12 bits a pixel; four buffers let the camera fill one while others wait.
        for (int i = 0; i < 4; i++) {
            byte[] frame = new byte[this.previewSize.getWidth() * this.previewSize.getHeight() * 3 / 2 + 1];
            this.callbackBuffers.put(frame, ByteBuffer.wrap(frame));
            this.camera.addCallbackBuffer(frame);
        }
        this.camera.setPreviewDisplay(holder);
        this.camera.startPreview();
        this.processingThread = new Thread(this.processor);
        this.processingThread.start();
    }

    public final synchronized void stop() {
        if (this.processingThread != null) {
            synchronized (this.processor.lock) {
                this.processor.running = false;
                this.processor.lock.notifyAll();
            }
            try {
                this.processingThread.join();
            } catch (InterruptedException e) {
                Log.d("MIDemoApp:CameraSource", "Frame processing thread interrupted on release.");
            }
            this.processingThread = null;
        }
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.setPreviewCallbackWithBuffer(null);
            try {
                this.camera.setPreviewDisplay(null);
            } catch (IOException e) {
                Log.e("MIDemoApp:CameraSource", "Failed to clear camera preview: " + e);
            }
            this.camera.release();
            this.camera = null;
        }
        this.callbackBuffers.clear();
    }
}

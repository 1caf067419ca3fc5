/*
 * Tracks the surface lifecycle for a CameraSourcePreview. When the surface is created it marks it
 * usable and starts the preview, and when the surface is destroyed it clears the mark.
 */
package app.mrz.scan;

import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

import rd.palib.mlkit.camera.CameraSourcePreview;

public final class PreviewSurfaceCallback implements SurfaceHolder.Callback {
    public final CameraSourcePreview preview;

    public PreviewSurfaceCallback(CameraSourcePreview cameraSourcePreview) {
        this.preview = cameraSourcePreview;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // The flag is set before start() is called.
        this.preview.surfaceReady = true;
        try {
            this.preview.start();
        } catch (IOException e) {
            // A failed start is only logged, and surfaceReady stays true.
            Log.e("MIDemoApp:Preview", "Could not start camera source.", e);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        this.preview.surfaceReady = false;
    }

    /**
     * Size and format changes are ignored.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }
}

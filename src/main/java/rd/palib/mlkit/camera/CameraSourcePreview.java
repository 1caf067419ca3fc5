/*
 * The view that shows the camera preview, after the ML Kit sample's CameraSourcePreview: a
 * ViewGroup holding a SurfaceView, whose children all fill it. start() starts cameraSource on the
 * surface once a start has been asked for (started) and the surface exists (surfaceReady, set by
 * PreviewSurfaceCallback), and then clears the request.
 */
package rd.palib.mlkit.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

import app.mrz.scan.CameraPreview;
import app.mrz.scan.PreviewSurfaceCallback;

import java.io.IOException;

import rd.palib.mlkit.other.GraphicOverlay;

public class CameraSourcePreview extends ViewGroup {
    public final SurfaceView surfaceView;
    public boolean surfaceReady;
    public boolean started;
    public GraphicOverlay graphicOverlay;
    public CameraPreview cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.surfaceView = new SurfaceView(context);
        this.surfaceView.getHolder().addCallback(new PreviewSurfaceCallback(this));
        addView(this.surfaceView);
    }

    public final void start() throws IOException {
        if (this.started && this.surfaceReady && this.cameraSource != null) {
            this.cameraSource.start(this.surfaceView.getHolder());
            this.started = false;
        }
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}

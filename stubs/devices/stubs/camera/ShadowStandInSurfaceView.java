/*
 * Stand-in display (tests and the launcher only): the Robolectric shadow of android.view.SurfaceView,
 * registered for every run in robolectric.properties. Robolectric's own never creates a surface;
 * this one tells the holder's callbacks surfaceCreated once the view is attached to a window, as
 * the window manager does, so that a camera preview can start on it.
 */
package stubs.camera;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowStandInSurfaceView extends ShadowSurfaceView {
    @Implementation
    @Override
    protected void onAttachedToWindow() {
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        });
    }
}

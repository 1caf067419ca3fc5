/*
 * Pairs a preview size with an optional picture size, both copied into android.util.Size.
 */
package app.mrz.scan;

import android.hardware.Camera;
import android.util.Size;

public final class CameraSizes {
    public final Size previewSize;
    public Size pictureSize;

    public CameraSizes(Camera.Size previewSize, Camera.Size pictureSize) {
        this.previewSize = new Size(previewSize.width, previewSize.height);
        // pictureSize stays null when no picture size is given.
        if (pictureSize != null) {
            this.pictureSize = new Size(pictureSize.width, pictureSize.height);
        }
    }
}

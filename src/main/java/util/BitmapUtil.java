/*
 * Frame helpers for the legacy recognizer: an NV21 frame as JPEG bytes, and a bitmap turned by a
 * number of degrees.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public final class BitmapUtil {
    public static byte[] convertBytes(int width, int height, byte[] nv21) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 100, jpeg);
        return jpeg.toByteArray();
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, int width, int height) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
}

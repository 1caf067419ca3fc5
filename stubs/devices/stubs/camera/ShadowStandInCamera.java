/*
 * Stand-in camera device (tests and the launcher only): the Robolectric shadow of
 * android.hardware.Camera, registered for every run in robolectric.properties. plug(facing, image)
 * lists one camera of that facing and points it at a picture file; while the camera previews it
 * delivers, every FRAME_MS on the main looper, that picture as an NV21 frame at the preview size in
 * the next buffer the app queued with addCallbackBuffer, as a real camera does with
 * setPreviewCallbackWithBuffer. The text that goes with the picture is the file beside it with the
 * extension .txt (passport.png + passport.txt); StandInTextRecognizer gives it back for that frame.
 * Every test starts with no camera.
 */
package stubs.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowStandInCamera extends ShadowCamera {
    public static final long FRAME_MS = 100;
    private static BufferedImage picture;
    private static String text;

    private final ArrayDeque<byte[]> queued = new ArrayDeque<>();
    private boolean delivering;

    /**
     * Lists camera 0 with the given facing (0 back, 1 front) showing the picture file.
     */
    public static void plug(int facing, File image) throws IOException {
        String name = image.getPath();
        File textFile = new File(name.substring(0, name.lastIndexOf('.')) + ".txt");
        picture = ImageIO.read(image);
        text = new String(Files.readAllBytes(textFile.toPath()), StandardCharsets.UTF_8);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info);
    }

    @Resetter
    public static void unplug() {
        picture = null;
        text = null;
        ShadowCamera.clearCameraInfo();
        StandInTextRecognizer.reset();
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        synchronized (this.queued) {
            this.queued.add(buffer);
        }
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        if (!this.delivering) {
            this.delivering = true;
            new Handler(Looper.getMainLooper()).postDelayed(this::deliverFrame, FRAME_MS);
        }
    }

    private void deliverFrame() {
        if (!isPreviewing() || isReleased()) {
            this.delivering = false;
            return;
        }
        byte[] buffer;
        synchronized (this.queued) {
            buffer = this.queued.poll();
        }
        if (buffer != null && picture != null) {
            Camera.Size size = getParameters().getPreviewSize();
            byte[] frame = nv21(picture, size.width, size.height);
            System.arraycopy(frame, 0, buffer, 0, Math.min(frame.length, buffer.length));
            StandInTextRecognizer.remember(frame, text);
            invokePreviewCallback(buffer);
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::deliverFrame, FRAME_MS);
    }

    // The picture scaled to width x height, as NV21: the Y plane, then V and U for each 2x2 block.
    static byte[] nv21(BufferedImage source, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF;
                int gr = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                out[y * width + x] = clamp(((66 * r + 129 * gr + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int i = width * height + (y / 2) * width + x;
                    out[i] = clamp(((112 * r - 94 * gr - 18 * b + 128) >> 8) + 128);
                    out[i + 1] = clamp(((-38 * r - 74 * gr + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }
}

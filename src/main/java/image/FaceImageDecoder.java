/*
 * Decodes a face image of the chip (DG2) into a Bitmap: JPEG through BitmapFactory, JPEG 2000 (a
 * JP2 file or a bare codestream) through the JJ2000 decoder of jai-imageio.
 */
package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class FaceImageDecoder {
    public static Bitmap decodeBitmap(Context context, byte[] image) throws IOException {
        boolean jp2 = image.length > 8 && image[4] == 'j' && image[5] == 'P';
        boolean codestream = image.length > 4 && (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0x4F;
        if (!jp2 && !codestream) {
            return BitmapFactory.decodeByteArray(image, 0, image.length);
        }
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
        if (decoded == null) {
            throw new IOException("JPEG 2000 image not decoded");
        }
        int width = decoded.getWidth();
        int height = decoded.getHeight();
        return Bitmap.createBitmap(decoded.getRGB(0, 0, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888);
    }
}

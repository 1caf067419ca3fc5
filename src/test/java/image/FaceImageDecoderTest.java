/*
 * Checks that FaceImageDecoder.decodeBitmap turns JPEG 2000 bytes into a Bitmap of the same size
 * and keeps the rough colours. A 24×32 image, blue in the top 16 rows and yellow below, is encoded
 * with ImageIO's 'jpeg2000' writer and decoded, and one pixel in each half is checked.
 */
package image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A face stored as JPEG 2000 (the JP2 file format), as chips may hold it in DG2
@RunWith(RobolectricTestRunner.class)
public class FaceImageDecoderTest {
    @Test
    public void decodesJpeg2000() throws Exception {
        BufferedImage image = new BufferedImage(24, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 24; x++) {
                image.setRGB(x, y, y < 16 ? 0x0000FF : 0xFFFF00);
            }
        }
        ByteArrayOutputStream jp2 = new ByteArrayOutputStream();
        // A writer for 'jpeg2000' must be on the test classpath. Without one, ImageIO.write
        // returns false and writes nothing.
        ImageIO.write(image, "jpeg2000", jp2);

        Bitmap bitmap = FaceImageDecoder.decodeBitmap(RuntimeEnvironment.getApplication(), jp2.toByteArray());

        assertEquals(24, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
        // lossy: blue above, yellow below
        int top = bitmap.getPixel(12, 4);
        int bottom = bitmap.getPixel(12, 28);
        assertTrue(Color.blue(top) > Color.red(top) + 60 && Color.blue(top) > Color.green(top) + 60);
        assertTrue(Color.red(bottom) > Color.blue(bottom) + 60 && Color.green(bottom) > Color.blue(bottom) + 60);
    }
}

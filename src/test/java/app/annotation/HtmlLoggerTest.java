/*
 * Checks under Robolectric, with external storage reported mounted, that one init, an info line,
 * an APDU and a flush leave exactly one .html file in logDirectory, with the info text escaped,
 * the APDU as spaced uppercase hex, and the body closed at the end.
 */
package app.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlLoggerTest {

    @Test
    public void flushWritesTheLoggedLinesAsHtml() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HtmlLogger.init(context);
        HtmlLogger.logInfo("reader <ACS>");
        HtmlLogger.logApdu(new byte[] {0, (byte) 0xA4, 4, 0});
        HtmlLogger.flushLog();

        // Only names ending in .html are counted, so any other file in the directory does not
        // affect the count.
        File[] logs = new File(HtmlLogger.logDirectory).listFiles((dir, name) -> name.endsWith(".html"));
        assertEquals(1, logs.length);
        String html = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(html.contains("<div class=\"info\">reader &lt;ACS&gt;</div>"));
        // The bytes 0x00 0xA4 0x04 0x00 show as 00 A4 04 00 after the line break.
        assertTrue(html.contains("APDU: <br/>00 A4 04 00</div>"));
        assertTrue(html.endsWith("</body>\n\n"));
    }
}

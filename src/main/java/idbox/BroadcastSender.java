/*
 * The passport-reader side of the app: the MRZ scanner, the chip reader and their results.
 */
package idbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import app.mrz.MrzField;
import app.mrz.MrzParser2;
import app.mrz.scan.DocumentType;

import usb.scanner.MrzScanner;

import java.util.HashMap;
import java.util.Map;

import rd.palib.ui.CaptureActivity;

public class BroadcastSender {

    /**
     * Parses MRZ text whose lines each end in "\r" (or "\n"), as the scanner sends it, with the
     * first parser in MrzParser2.PARSERS whose layout shape fits the whole text. Returns its fields
     * by name, bad check digits and dates included (their parsed and state tell), and lists them in
     * text, one "name: value" line each, red where a check failed; null when no layout fits.
     */
    public static HashMap parseMrz(String mrz, SpannableStringBuilder text) {
        String lines = mrz.replace("\n", "\r");
        for (MrzParser2 parser : MrzParser2.PARSERS) {
            if (!parser.config.b.matcher(lines).find()) {
                continue;
            }
            HashMap fields = parser.parse(mrz);
            if (fields.isEmpty()) {
                continue;
            }
            for (Map.Entry entry : (Iterable<Map.Entry>) fields.entrySet()) {
                MrzField field = (MrzField) entry.getValue();
                if (field.isPresent()) {
                    int start = text.length();
                    text.append(entry.getKey().toString()).append(": ").append(field.value).append("\n");
                    if (field.parsed == 3 || !field.isValid()) {
                        text.setSpan(new ForegroundColorSpan(Color.RED), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            return fields;
        }
        return null;
    }

    // The USB serial MRZ scanner that MainActivity.processMrz drives.
    public MrzScanner mrzScanner;

    /**
     * Starts the camera scan of a passport MRZ: CaptureActivity, for request 150, with the frame
     * overlay (0 none, 1 and 2 a header and footer pair, which then get the texts), whether the
     * first MRZ line is read too, the camera (0 back, 1 front, 2 back else front, 3 front else back)
     * and the timeout in seconds. The result comes to activity.onActivityResult.
     */
    public static void startCameraScan(int frame, String header, String footer, boolean mrz1Read, int cameraId, int timeout, Activity activity) {
        broadcast.BroadcastSender.instance = new broadcast.BroadcastSender(activity.getApplicationContext());
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("DOC_TYPE", DocumentType.PASSPORT);
        intent.putExtra("Overlay", frame);
        if (frame == 1 || frame == 2) {
            intent.putExtra("Header", header);
            intent.putExtra("Footer", footer);
        }
        intent.putExtra("mrz1Enable", mrz1Read);
        intent.putExtra("facingCamera", cameraId);
        intent.putExtra("Timeout", timeout);
        activity.startActivityForResult(intent, 150);
    }
}

/*
 * The passport-reader side of the app: the MRZ scanner, the chip reader and their results.
 */
package idbox;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import app.mrz.MrzField;
import app.mrz.MrzParser2;

import usb.scanner.MrzScanner;

import java.util.HashMap;
import java.util.Map;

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
}

/*
 * Check digits of an MRZ second line as a row of T (passes) and F (fails): document number, birth
 * date, expiry date, then for a passport (TD3, 44 characters) the personal number and the
 * composite digit, for a TD2 line (36 characters) the composite digit. A visa (code starting with
 * V) has only the first three. A line of another length gives "".
 */
package util;

import app.mrz.BaseMrzParser;

public final class MrzCheckDigits {
    public static String checkDigits(String line2, String docType) {
        if (line2 == null || (line2.length() != 44 && line2.length() != 36)) {
            return "";
        }
        StringBuilder marks = new StringBuilder()
                .append(mark(line2.substring(0, 9), line2.charAt(9)))
                .append(mark(line2.substring(13, 19), line2.charAt(19)))
                .append(mark(line2.substring(21, 27), line2.charAt(27)));
        if (docType.startsWith("V")) {
            return marks.toString();
        }
        if (line2.length() == 44) {
            marks.append(mark(line2.substring(28, 42), line2.charAt(42)))
                    .append(mark(line2.substring(0, 10) + line2.substring(13, 20) + line2.substring(21, 43), line2.charAt(43)));
        } else {
            marks.append(mark(line2.substring(0, 10) + line2.substring(13, 20) + line2.substring(21, 35), line2.charAt(35)));
        }
        return marks.toString();
    }

    // A filler in the digit's place stands for 0, as for an empty personal number.
    private static char mark(String text, char digit) {
        int expected = digit == '<' ? 0 : Character.digit(digit, 10);
        return BaseMrzParser.computeCheckDigit(text) == expected ? 'T' : 'F';
    }
}

/*
 * Checks the digits of a 44-character TD3 or visa (MRV-A) second line: document number, birth date
 * and expiry date, and the composite digit unless the document code starts with V (a visa has
 * none). Any other line, a short one included, fails.
 */
package support;

import app.mrz.BaseMrzParser;

public final class CheckDigit {
    public static boolean verify(String line2, String docType) {
        if (line2 == null || line2.length() != 44) {
            return false;
        }
        boolean valid = matches(line2.substring(0, 9), line2.charAt(9))
                && matches(line2.substring(13, 19), line2.charAt(19))
                && matches(line2.substring(21, 27), line2.charAt(27));
        if (docType.startsWith("V")) {
            return valid;
        }
        return valid && matches(line2.substring(0, 10) + line2.substring(13, 20) + line2.substring(21, 43), line2.charAt(43));
    }

    private static boolean matches(String text, char digit) {
        return BaseMrzParser.computeCheckDigit(text) == Character.digit(digit, 10);
    }
}

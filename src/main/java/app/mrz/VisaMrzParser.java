/*
 * Machine-readable visas: MRV-A (longFormat, two lines of 44) and MRV-B (shortFormat, two lines of
 * 36). Their lines follow the passport layout, but the second ends in optional data (16 or 8
 * characters) with no composite check digit, so MrzDocumentParser's field rules do all the work.
 */
package app.mrz;

import java.util.Arrays;
import java.util.regex.Pattern;

public final class VisaMrzParser extends MrzDocumentParser {

    public static final MrzFormat longFormat = new MrzFormat(Pattern.compile("^(V[A-Z<_])[^\\s]{40,44}\r[^\\s]{42,46}\r\r$"), Pattern.compile(
            "^(V[A-Z<_])([A-Z<_]{3})([A-Z<_]+)[\r\n]?([0-9A-Z<_]{9})([0-9<_])([A-Z<_]{3})([0-9<_]{6})([0-9<_])([FM<_])([0-9<_]{6})([0-9<_])([0-9A-Z<_]{16})[\r\n]?"),
            Arrays.asList("doc_code", "issuing_state", "full_name", "doc_num", "doc_num_crc", "nationality",
                    "date_of_birth", "dob_crc", "sex", "date_of_expiry", "doe_crc", "opt_perso_data",
                    "surname", "given_names", "mrz_info", "doc_num_with_crc"), 15);

    public static final MrzFormat shortFormat = new MrzFormat(Pattern.compile("^(V[A-Z<_])[^\\s]{32,36}\r[^\\s]{34,38}\r\r$"), Pattern.compile(
            "^(V[A-Z<_])([A-Z<_]{3})([A-Z<_]+)[\r\n]?([0-9A-Z<_]{9})([0-9<_])([A-Z<_]{3})([0-9<_]{6})([0-9<_])([FM<_])([0-9<_]{6})([0-9<_])([0-9A-Z<_]{8})[\r\n]?"),
            longFormat.names, 15);

    public VisaMrzParser(MrzFormat config) {
        super(config);
    }
}

/*
 * The French national identity card: two lines of 36, "IDFRA", the surname and the issuing office
 * on the first; the 12-character card number, given names, birth date and sex on the second. It
 * comes before TD2, whose shape the card also has. MrzDocumentParser's field rules check the
 * number and birth digits; the last digit checks the whole text before it.
 */
package app.mrz;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public final class FrenchIdMrzParser extends MrzDocumentParser {

    public static final MrzFormat mrzFormat = new MrzFormat(Pattern.compile("^(IDFRA)[^\\s]{29,33}\r[^\\s]{34,38}\r\r$"), Pattern.compile(
            "^(ID)(FRA)([A-Z<_]{25})([0-9A-Z<_]{6})[\r\n]?([0-9A-Z<_]{12})([0-9<_])([A-Z<_]{14})([0-9<_]{6})([0-9<_])([FM<_])([0-9<_])[\r\n]?"),
            Arrays.asList("doc_code", "issuing_state", "surname", "opt_perso_data", "doc_num", "doc_num_crc",
                    "given_names", "date_of_birth", "dob_crc", "sex", "comp_crc"), 15);

    public FrenchIdMrzParser(MrzFormat config) {
        super(config);
    }

    @Override
    public LinkedHashMap parse(String mrz) {
        LinkedHashMap fields = super.parse(mrz);
        if (!fields.isEmpty()) {
            // The 71 characters before the last one, line breaks left out
            verifyCheckDigit(mrz.replaceAll("[\r\n]", "").substring(0, 71), (MrzField) fields.get("comp_crc"));
            for (String name : new String[] {"surname", "given_names"}) {
                MrzField field = (MrzField) fields.get(name);
                field.setValue(stripFiller(field.value));
            }
        }
        return fields;
    }
}

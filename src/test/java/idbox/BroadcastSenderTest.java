/*
 * Checks the static BroadcastSender.parseMrz. It takes the scanner's text, with each line ended by
 * \r, and returns a raw HashMap of MrzField entries by name, or null when no layout fits. It also
 * appends a listing such as 'doc_num: AB1234' to the given builder and colours fields that fail.
 * In the asserts, parsed is 2 for a check that passes and 3 for one that fails.
 */
package idbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import app.mrz.MrzField;

import java.util.GregorianCalendar;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Made-up MRZs in the ICAO 9303 specimen style, as the scanner sends them (lines ended by \r)
@RunWith(RobolectricTestRunner.class)
public class BroadcastSenderTest {
    /**
     * First TD3 line, shared by the passport cases; each case adds its own second line and the
     * closing \r\r.
     */
    static final String TD3_LINE1 = "P<UTOSPECIMEN<<JOHN<PAUL<<<<<<<<<<<<<<<<<<<<\r";

    /**
     * Casts the map entry. A missing name gives null, so the test then fails with
     * NullPointerException at .value or .parsed.
     */
    static MrzField field(HashMap fields, String name) {
        return (MrzField) fields.get(name);
    }

    @Test
    public void passportGivesTheFieldsMainActivityReads() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        HashMap mrz = BroadcastSender.parseMrz(TD3_LINE1 + "AB1234<<<1UTO8001014M3001019ZE184226B<<<<<12\r\r", text);

        assertEquals("AB1234", field(mrz, "doc_num").value);
        assertEquals("800101", field(mrz, "date_of_birth").value);
        assertEquals("300101", field(mrz, "date_of_expiry").value);
        // mrz_info joins the document number and its digit, the birth date and its digit, and the
        // expiry date and its digit: 'AB1234<<<' 1, 800101 4, 300101 9.
        assertEquals("AB1234<<<180010143001019", field(mrz, "mrz_info").value);
        assertEquals(2, field(mrz, "mrz_info").parsed);
        assertEquals(2, field(mrz, "comp_crc_epassport").parsed);
        // The '<' between given names becomes a space: JOHN<PAUL gives 'JOHN PAUL'.
        assertEquals("JOHN PAUL", field(mrz, "given_names").value);
        assertTrue(text.toString().contains("doc_num: AB1234\n"));
        // When every check passes, no field is coloured.
        assertEquals(0, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
        assertEquals(new GregorianCalendar(1980, 0, 1).getTime(), field(mrz, "date_of_birth").resolved);
        assertEquals(new GregorianCalendar(2030, 0, 1).getTime(), field(mrz, "date_of_expiry").resolved);

        // A two-digit birth year that the date window puts ahead is a century back
        mrz = BroadcastSender.parseMrz(TD3_LINE1 + "AB1234<<<1UTO4501011M3001019ZE184226B<<<<<16\r\r", text);
        // The birth date and its check digit change to 4501011 and the composite digit to 6. 45
        // would read as a year ahead, so it resolves to 1945.
        assertEquals(new GregorianCalendar(1945, 0, 1).getTime(), field(mrz, "date_of_birth").resolved);
    }

    @Test
    public void badCheckDigitIsReportedInTheFields() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        // Only the expiry check digit differs (8 instead of 9), so doe_crc fails, and so do
        // mrz_info and the composite check, which both include it.
        HashMap mrz = BroadcastSender.parseMrz(TD3_LINE1 + "AB1234<<<1UTO8001014M3001018ZE184226B<<<<<12\r\r", text);

        assertEquals(3, field(mrz, "doe_crc").parsed);
        assertEquals(3, field(mrz, "mrz_info").parsed);
        assertEquals(3, field(mrz, "comp_crc_epassport").parsed);
        assertTrue(text.getSpans(0, text.length(), ForegroundColorSpan.class).length > 0);

        // A name with a character that was not read, all digits right
        text = new SpannableStringBuilder();
        // An underscore stands in the name where a character could not be read.
        mrz = BroadcastSender.parseMrz("P<UTOSPECIMEN<<JOHN_PAUL<<<<<<<<<<<<<<<<<<<<\r" + "AB1234<<<1UTO8001014M3001019ZE184226B<<<<<12\r\r", text);
        assertFalse(field(mrz, "full_name").isValid());
        // Exactly one coloured span, because only the name is invalid and every digit passes.
        assertEquals(1, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void idCardTd1WithShortAndLongNumbers() {
        String lines23 = "7408122F3204153UTO<<<<<<<<<<<2\rSPECIMEN<<ANNA<MARIA<<<<<<<<<<\r";
        HashMap card = BroadcastSender.parseMrz("I<UTOD231458907<<<<<<<<<<<<<<<\r" + lines23, new SpannableStringBuilder());
        assertEquals("D23145890", field(card, "doc_num").value);
        // TD1: document number D23145890 with check digit 7, then 740812 with 2 and 320415 with 3.
        assertEquals("D23145890774081223204153", field(card, "mrz_info").value);
        assertEquals(2, field(card, "mrz_info").parsed);
        assertEquals(2, field(card, "comp_crc_epassport_TD1").parsed);

        // A number longer than nine goes on in the optional data, its digit last
        card = BroadcastSender.parseMrz("I<UTOD23145890<7349<<<<<<<<<<<\r" + lines23, new SpannableStringBuilder());
        assertEquals("D23145890734", field(card, "doc_num").value);
        assertEquals("9", field(card, "doc_num_crc").value);
        assertEquals(2, field(card, "doc_num_crc").parsed);
        assertEquals(2, field(card, "comp_crc_epassport_TD1").parsed);
    }

    @Test
    public void visaAndFrenchIdCard() {
        // The visa's second line has the same layout as a passport's, so the same field names
        // apply.
        HashMap visa = BroadcastSender.parseMrz("V<UTOSPECIMEN<<JANE<<<<<<<<<<<<<<<<<<<<<<<<<\r"
                + "VB1234<<<8UTO8503105F2701013<<<<<<<<<<<<<<<<\r\r", new SpannableStringBuilder());
        assertEquals("VB1234", field(visa, "doc_num").value);
        assertEquals("270101", field(visa, "date_of_expiry").value);
        assertEquals(2, field(visa, "mrz_info").parsed);

        // The French ID card layout: the surname is on the first line, and the second line starts
        // with a 12-character number, 880675123456, followed by its check digit 3.
        HashMap card = BroadcastSender.parseMrz("IDFRASPECIMEN<<<<<<<<<<<<<<<<<075123\r"
                + "8806751234563MARIE<<ANNE<<<8001014F3\r\r", new SpannableStringBuilder());
        assertEquals("880675123456", field(card, "doc_num").value);
        assertEquals("SPECIMEN", field(card, "surname").value);
        assertEquals(2, field(card, "doc_num_crc").parsed);
        assertEquals(2, field(card, "comp_crc").parsed);
    }

    @Test
    public void badDateAndUnknownText() {
        // Month 13 in 801301 makes the birth date invalid, and the state is 4. mrz_info fails even
        // though the digits were changed to 9 and 10.
        HashMap mrz = BroadcastSender.parseMrz(TD3_LINE1 + "AB1234<<<1UTO8013019M3001019ZE184226B<<<<<10\r\r", new SpannableStringBuilder());
        assertEquals(4, field(mrz, "date_of_birth").state);
        assertFalse(field(mrz, "date_of_birth").isValid());
        assertEquals(3, field(mrz, "mrz_info").parsed);

        // Text in no known layout gives null.
        assertNull(BroadcastSender.parseMrz("NOT AN MRZ\r\r\r", new SpannableStringBuilder()));
        // Passport lines cut short fit no layout's shape
        assertNull(BroadcastSender.parseMrz(TD3_LINE1 + "AB1234<<<1UTO8001014M\r\r", new SpannableStringBuilder()));
    }
}

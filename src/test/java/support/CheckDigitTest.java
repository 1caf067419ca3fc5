/*
 * Asserts that CheckDigit.verify accepts the 44-character passport line as P, but not with its
 * last digit or the digit after the expiry date changed, nor cut to 28 characters, and that it
 * accepts the visa line as V but not as P.
 */
package support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The camera path's check of a made-up TD3 / visa second line
public class CheckDigitTest {

    @Test
    public void passportLineNeedsAllFourDigitsAndVisaHasNoComposite() {
        assertTrue(CheckDigit.verify("AB1234<<<1UTO8001014M3001019ZE184226B<<<<<12", "P"));
        assertFalse(CheckDigit.verify("AB1234<<<1UTO8001014M3001019ZE184226B<<<<<13", "P"));
        assertFalse(CheckDigit.verify("AB1234<<<1UTO8001014M3001018ZE184226B<<<<<12", "P"));
        assertFalse(CheckDigit.verify("AB1234<<<1UTO8001014M3001019", "P"));

        String visa = "VB1234<<<8UTO8503105F2701013<<<<<<<<<<<<<<<<";
        assertTrue(CheckDigit.verify(visa, "V"));
        assertFalse(CheckDigit.verify(visa, "P"));
    }
}

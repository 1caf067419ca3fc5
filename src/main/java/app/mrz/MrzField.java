/*
 * One named value of a parsed machine-readable zone. value is the text as matched, or as a parser
 * later set it; parsed is 2 when the field's check digit matched and 3 when it did not; state is 0
 * as matched, 1 once setValue ran, 2 when a check digit is missing, 3 for text of the wrong form
 * and 4 for an impossible date; resolved holds the country name of a country code, or the Date of
 * a birth or expiry date.
 */
package app.mrz;

public class MrzField {
    public String value;
    public int parsed;
    public int state;
    public Object resolved;

    public MrzField(String value) {
        this.value = value;
    }

    public boolean isPresent() {
        return value != null;
    }

    // States 2 to 4 are errors
    public boolean isValid() {
        return isPresent() && state < 2;
    }

    public void setValue(String value) {
        this.value = value;
        this.state = 1;
    }
}

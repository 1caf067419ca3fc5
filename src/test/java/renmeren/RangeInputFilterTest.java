/*
 * Checks RangeInputFilter.filter, which returns null to let an edit through and "" to refuse it,
 * and on refusal writes the reason into its textView.
 */
package renmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RangeInputFilterTest {

    @Test
    public void portFieldTakesOnlyPortsInRange() {
        RangeInputFilter filter = new RangeInputFilter();
        filter.rangeStart = 1;
        filter.rangeEnd = 65535;
        filter.textView = new TextView(RuntimeEnvironment.getApplication());

        // Appending 0 to 808 gives 8080, inside 1..65535. Appending 6 to 6553 gives 65536, one
        // over the end, so that edit is refused.
        assertNull(filter.filter("0", 0, 1, new SpannedString("808"), 3, 3));
        assertEquals("", filter.textView.getText().toString());

        assertEquals("", filter.filter("6", 0, 1, new SpannedString("6553"), 4, 4));
        assertEquals("The maximum is 65535.", filter.textView.getText().toString());

        // Typing over the selected port replaces it.
        assertNull(filter.filter("8", 0, 1, new SpannedString("14820"), 0, 5));
    }
}

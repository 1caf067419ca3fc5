/*
 * Accepts an edit only when the text it leaves parses to an integer
 * between rangeStart and rangeEnd; otherwise it rejects the edit and shows a red message in
 * textView.
 */
package renmeren;

import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

public final class RangeInputFilter implements InputFilter {
    public int rangeStart;
    public int rangeEnd;
    public TextView textView;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The text as the edit leaves it: dest "6553" with "6" appended gives 65536. With
            // bounds 0 and 65535 that value is rejected by returning "", while an in-range value
            // returns null, which keeps the edit.
            int value = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()));
            // The bounds may be given in either order.
            if (this.rangeEnd > this.rangeStart
                    ? value >= this.rangeStart && value <= this.rangeEnd
                    : value >= this.rangeEnd && value <= this.rangeStart) {
                this.textView.setText("");
                return null;
            } else {
                this.textView.setText("The maximum is 65535.");
                this.textView.setTextColor(
                        Color.RED);
                return "";
            }
        } catch (NumberFormatException e) {
            return "";
        }
    }
}

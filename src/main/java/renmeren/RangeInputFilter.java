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
    public CharSequence filter(CharSequence source, int i, int i1, Spanned dest, int i2, int i3) {
        try {
            // The text as the edit leaves it: dest "6553" with "6" appended gives 65536. With
            // bounds 0 and 65535 that value is rejected by returning "", while an in-range value
            // returns null, which keeps the edit.
            int ak = Integer.parseInt(dest.subSequence(0, i2) + source.subSequence(i, i1).toString()
                    + dest.subSequence(i3, dest.length()));
            // The bounds may be given in either order.
            if (this.rangeEnd > this.rangeStart
                    ? ak >= this.rangeStart && ak <= this.rangeEnd
                    : ak >= this.rangeEnd && ak <= this.rangeStart) {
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

/*
 * Stand-in for Material's BottomSheetBehavior (com.google.android.material; its resources don't
 * compile with Debian's aapt, and these members are private there). Only what the app's R8-merged
 * window-insets listener (ReaderController.onApplyWindowInsets) uses, under R8's names: w, v, m the
 * top, bottom and gesture-bottom insets; o, p, q whether the bottom, left and right padding take the
 * system-bar insets; s, t, u the same for the left, right and top margins; I() updates the peek
 * height. The sheet itself is not rebuilt.
 */
package com.google.android.material.bottomsheet;

public class BottomSheetBehavior {
    public int w, v, m;
    public boolean o, p, q, s, t, u;
    // The peek height asked for, and the one the collapsed sheet shows: at least the gesture inset.
    public int peekHeight;
    public int collapsedHeight;

    public void I() {
        collapsedHeight = Math.max(peekHeight, m);
    }

    // The sheet's window-insets listener (R8's X.n_2): b whether it takes the gesture insets, c its sheet.
    public static final class InsetsCallback {
        public boolean b;
        public BottomSheetBehavior c;
    }
}

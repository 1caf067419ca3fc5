/*
 * Stand-in for Material's BottomSheetBehavior (com.google.android.material; its resources don't
 * compile with Debian's aapt, and these members are private there). Only what the app's
 * window-insets listener (ReaderController.onApplyWindowInsets) uses: the top, bottom and
 * gesture-bottom insets; whether the bottom, left and right padding and the left, right and top
 * margins take the system-bar insets; updatePeekHeight(). The sheet itself is not rebuilt.
 */
package com.google.android.material.bottomsheet;

public class BottomSheetBehavior {
    public int insetTop, insetBottom, gestureInsetBottom;
    public boolean paddingBottomSystemWindowInsets, paddingLeftSystemWindowInsets, paddingRightSystemWindowInsets,
            marginLeftSystemWindowInsets, marginRightSystemWindowInsets, marginTopSystemWindowInsets;
    // The peek height asked for, and the one the collapsed sheet shows: at least the gesture inset.
    public int peekHeight;
    public int collapsedHeight;

    public void updatePeekHeight() {
        collapsedHeight = Math.max(peekHeight, gestureInsetBottom);
    }

    // The sheet's window-insets listener: whether it takes the gesture insets, and its sheet.
    public static final class InsetsCallback {
        public boolean gestureInsets;
        public BottomSheetBehavior behavior;
    }
}

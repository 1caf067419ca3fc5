/*
 * Stand-in for Material's ViewUtils (com.google.android.material; its resources don't compile with
 * Debian's aapt): only RelativePadding, a view's padding as it was before any insets were applied.
 */
package com.google.android.material.internal;

public final class ViewUtils {
    public static final class RelativePadding {
        public int start;
        public int end;
        public int bottom;
    }
}

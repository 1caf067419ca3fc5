/*
 * Holds two fixed arrays of attribute resource IDs, one named for theme attributes and one for
 * view attributes.
 */
package app.attrs;

public abstract class ThemeStyleables {
    public static final int[] themeAttrs = {2130969191, 2130969591};
    public static final int[] viewAttrs = {android.R.attr.layout_gravity, 2130969203, 2130969204, 2130969205, 2130969254, 2130969264, 2130969265};
}

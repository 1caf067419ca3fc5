/*
 * androidx.core's BuildCompat.isAtLeastT, which the pinned core 1.5.0 does not have yet.
 */
package app.os;

import android.os.Build;

public abstract class BuildCompat {
    public static boolean isAtLeastT() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}

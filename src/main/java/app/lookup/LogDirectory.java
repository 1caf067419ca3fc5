/*
 * Where the HTML logs live: the app's folder on external storage, as a path.
 */
package app.lookup;

import android.content.Context;

public final class LogDirectory {

    public static String directory(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }
}

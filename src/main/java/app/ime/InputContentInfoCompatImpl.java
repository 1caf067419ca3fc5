/*
 * The content-info calls that InputContentInfoCompatApi25Impl forwards to a platform
 * InputContentInfo (androidx.core's InputContentInfoCompat keeps its own such interface private).
 */
package app.ime;

import android.content.ClipDescription;
import android.net.Uri;

public interface InputContentInfoCompatImpl {
    Uri getContentUri();

    ClipDescription getDescription();

    Uri getLinkUri();

    Object getInputContentInfo();

    void requestPermission();
}

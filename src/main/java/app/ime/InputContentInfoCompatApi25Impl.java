/*
 * Adapts a platform InputContentInfo to the InputContentInfoCompatImpl interface, either building
 * a new one from URIs and a description or casting a given object, and forwards every call to it.
 */
package app.ime;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

/**
 * Wraps an {@link InputContentInfo}.
 */
public final class InputContentInfoCompatApi25Impl implements InputContentInfoCompatImpl {
    public final InputContentInfo info;

    public InputContentInfoCompatApi25Impl(Uri contentUri, ClipDescription description, Uri linkUri) {
        info = new InputContentInfo(contentUri, description, linkUri);
    }

    public InputContentInfoCompatApi25Impl(Object inputContentInfo) {
        // The argument must already be an InputContentInfo; getInputContentInfo hands back this
        // same object.
        info = (InputContentInfo) inputContentInfo;
    }

    @Override
    public final void requestPermission() {
        info.requestPermission();
    }

    @Override
    public final Uri getLinkUri() {
        return info.getLinkUri();
    }

    @Override
    public final ClipDescription getDescription() {
        return info.getDescription();
    }

    @Override
    public final Object getInputContentInfo() {
        return info;
    }

    @Override
    public final Uri getContentUri() {
        return info.getContentUri();
    }
}

/*
 * One-shot listener that removes itself on the first attach to a window, then asks for window
 * insets to be applied to that view again.
 */
package app.view;

import app.widget.ViewContentCompat;
import app.widget.ViewCompatHelper;

import android.view.View;

import java.util.WeakHashMap;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
	@Override
	public final void onViewAttachedToWindow(View view) {
		view.removeOnAttachStateChangeListener(this);
		WeakHashMap viewMap = ViewContentCompat.viewMap;
		ViewCompatHelper.requestApplyInsets(view);
	}

	@Override
	public final void onViewDetachedFromWindow(View view) {}
}

/*
 * One-shot listener that removes itself on the first attach to a window, then asks for window
 * insets to be applied to that view again.
 */
package app.view;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
	@Override
	public final void onViewAttachedToWindow(View view) {
		view.removeOnAttachStateChangeListener(this);
		ViewCompat.requestApplyInsets(view);
	}

	@Override
	public final void onViewDetachedFromWindow(View view) {}
}

/*
 * Runnable that asks for the soft keyboard to be shown for one EditText. When forced is true and
 * ViewContentCompat returns an insets controller holder, it shows the IME through that controller
 * and stops. Otherwise it calls InputMethodManager.showSoftInput.
 */
package app.view;

import app.compat.ActivityCompatBase;
import app.compat.SystemServices;
import app.widget.InputConnectionHolder;
import app.widget.ViewContentCompat;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows the soft keyboard for the given view.
 */
public final class ShowKeyboardTask implements Runnable {
	public final View view;
	public final boolean forced;

	public ShowKeyboardTask(EditText view) {
		this.view = view;
		forced = false;
	}

	@Override
	public final void run() {
		if (forced) {
			InputConnectionHolder holder = ViewContentCompat.getInsetsController(view);
			if (holder != null) {
				holder.controller.showIme();
				return;
			}
		}
		Context context = view.getContext();
		Object lock = ActivityCompatBase.lock;
		// SHOW_IMPLICIT marks the request as one the user did not make explicitly.
		SystemServices.getSystemService(context, InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
}

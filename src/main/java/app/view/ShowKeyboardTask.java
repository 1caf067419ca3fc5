/*
 * Runnable that asks for the soft keyboard to be shown for one EditText. When forced is true and
 * ViewContentCompat returns an insets controller holder, it shows the IME through that controller
 * and stops. Otherwise it calls InputMethodManager.showSoftInput.
 */
package app.view;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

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
			WindowInsetsControllerCompat holder = ViewCompat.getWindowInsetsController(view);
			if (holder != null) {
				holder.show(WindowInsetsCompat.Type.ime());
				return;
			}
		}
		Context context = view.getContext();
		// SHOW_IMPLICIT marks the request as one the user did not make explicitly.
		ContextCompat.getSystemService(context, InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
}

/*
 * Activity base that lets the decor view intercept key and shortcut events before normal dispatch
 * and routes the remaining key events through KeyEventHelper. Before instance state is saved, it
 * also calls into its t_2 lifecycle registry.
 */
package app.core;

import app.input.KeyEventHelper;
import app.lifecycle.LifecycleSupport;
import app.widget.KeyEventDispatcher;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.lifecycle.H_2;
import androidx.lifecycle.r_2;
import androidx.lifecycle.t_2;

public abstract class BaseKeyEventActivity extends Activity implements r_2, KeyEventDispatcher {
	/**
	 * Passes the key event to the default Activity dispatch.
	 */
	@Override
	public final boolean superDispatchKeyEvent(KeyEvent event) {
		// Exposes the inherited dispatch so a caller holding this activity as a KeyEventDispatcher
		// can reach it without re-entering the dispatchKeyEvent override.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * @see Activity#dispatchKeyEvent(KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		View decor = getWindow().getDecorView();
		if (decor != null) {
			// A true result here ends dispatch, so neither the helper nor the view hierarchy sees
			// the event.
			if (KeyEventHelper.dispatchBeforeHierarchy(decor, event)) {
				return true;
			}
		}
		return KeyEventHelper.dispatchKeyEvent(this, decor, this, event);
	}

	/**
	 * @see Activity#dispatchKeyShortcutEvent(KeyEvent)
	 */
	@Override
	public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
		View decor = getWindow().getDecorView();
		if (decor != null) {
			if (KeyEventHelper.dispatchBeforeHierarchy(decor, event)) {
				return true;
			}
		}
		return super.dispatchKeyShortcutEvent(event);
	}

	public t_2 lifecycleRegistry;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reading the field makes sure H_2 is initialised.
		int state = H_2.b;
		LifecycleSupport.inject(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// lifecycleRegistry must be assigned before this runs, or getClass throws
		// NullPointerException. The registry calls come before super, so they finish before state
		// is saved.
		t_2 registry = lifecycleRegistry;
		registry.getClass();
		registry.d("markState");
		registry.g();
		super.onSaveInstanceState(outState);
	}
}

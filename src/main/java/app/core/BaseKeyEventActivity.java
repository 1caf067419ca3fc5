/*
 * Activity base that lets the decor view intercept key and shortcut events before normal dispatch
 * and routes the remaining key events through KeyEventDispatcher. Before instance state is saved,
 * it also marks its lifecycle registry CREATED.
 */
package app.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.KeyEventDispatcher;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;

public abstract class BaseKeyEventActivity extends Activity implements LifecycleOwner, KeyEventDispatcher.Component {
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
			if (KeyEventDispatcher.dispatchBeforeHierarchy(decor, event)) {
				return true;
			}
		}
		return KeyEventDispatcher.dispatchKeyEvent(this, decor, this, event);
	}

	/**
	 * @see Activity#dispatchKeyShortcutEvent(KeyEvent)
	 */
	@Override
	public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
		View decor = getWindow().getDecorView();
		if (decor != null) {
			if (KeyEventDispatcher.dispatchBeforeHierarchy(decor, event)) {
				return true;
			}
		}
		return super.dispatchKeyShortcutEvent(event);
	}

	public LifecycleRegistry lifecycleRegistry;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ReportFragment.injectIfNeededIn(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// lifecycleRegistry must be assigned before this runs, or getClass throws
		// NullPointerException. The registry calls come before super, so they finish before state
		// is saved.
		LifecycleRegistry registry = lifecycleRegistry;
		registry.getClass();
		registry.markState(Lifecycle.State.CREATED);
		super.onSaveInstanceState(outState);
	}
}

/*
 * Framework accessibility node provider that WrappedState(int) builds around itself below API 26.
 */
package accessibility;

import android.view.accessibility.AccessibilityNodeProvider;

import app.vision.WrappedState;

public class NodeProvider extends AccessibilityNodeProvider {
    public NodeProvider(WrappedState compat) {
    }
}

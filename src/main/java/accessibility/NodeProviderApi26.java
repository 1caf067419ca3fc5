/*
 * The API 26 variant of NodeProvider that WrappedState(int) builds on SDK 26 or later.
 */
package accessibility;

import app.vision.WrappedState;

public class NodeProviderApi26 extends NodeProvider {
    public NodeProviderApi26(WrappedState compat) {
        super(compat);
    }
}

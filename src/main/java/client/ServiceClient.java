/*
 * A client bound to a remote service as WrappedState.onConnectionResult uses it: on success it
 * requests the service with its scopes, on failure it hands the result to failureCallback.
 */
package client;

import app.vision.WrappedState;

import java.util.Set;

public abstract class ServiceClient {
    public Set scopes;
    public WrappedState failureCallback;

    public abstract void requestService(Object accountAccessor, Set scopes);
}

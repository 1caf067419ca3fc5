/*
 * A client bound to a remote service as WrappedState.onConnectionResult uses it: on success it
 * requests the service with its scopes, on failure it hands the result to failureCallback. A
 * subclass (ModuleInstallServiceClient) names its service through the abstract getters.
 */
package client;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.vision.WrappedState;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.Set;

public abstract class ServiceClient {
    public Set scopes;
    public WrappedState failureCallback;

    /**
     * Asks Google Play services' broker for the service. That broker is outside the app and is not
     * rebuilt here, so the request goes nowhere.
     */
    public void requestService(Object accountAccessor, Set scopes) {
    }

    // The service's interface (asInterface of the binder the broker hands back), once connected.
    public IInterface service;

    public IInterface getService() throws DeadObjectException {
        if (service == null) {
            throw new DeadObjectException();
        }
        return service;
    }

    /** The failed listener is wrapped so that onConnectionResult hands failures to it. */
    public ServiceClient(Context context, Looper looper, int id, ClientSettings settings,
            ConnectionCallbacks connected, OnConnectionFailedListener failed) {
        failureCallback = failed == null ? null : new WrappedState(failed);
    }

    public abstract int getMinApkVersion();

    public abstract IInterface asInterface(IBinder binder);

    public abstract Feature[] getApiFeatures();

    public abstract String getServiceDescriptor();

    public abstract String getStartServiceAction();

    public abstract boolean isOnDemand();

    public abstract boolean isAutoUpdatable();
}

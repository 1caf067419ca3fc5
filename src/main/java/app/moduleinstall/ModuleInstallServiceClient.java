/*
 * Service client that binds to the module-install service and supplies the fixed values the base
 * client asks for: minimum version, interface descriptor, start action, feature list, and the
 * on-demand and auto-update flags. asInterface turns the binder received on connection into a
 * proxy and prefers an in-process object when one is registered.
 */
package app.moduleinstall;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import client.ServiceClient;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.internal.base.zav;

public final class ModuleInstallServiceClient extends ServiceClient {
    @Override
    public final int getMinApkVersion() {
        return 17895000;
    }

    public ModuleInstallServiceClient(Context context, Looper looper, int i, ClientSettings clientSettings, ConnectionCallbacks connectedListener, OnConnectionFailedListener failedListener) {
        super(context, looper, i, clientSettings, connectedListener, failedListener);
    }

    @Override
    public final IInterface asInterface(IBinder iBinder) {
        // A null binder yields null rather than a proxy.
        if (iBinder == null) {
            return null;
        }
        // queryLocalInterface gives an object only when the interface is registered in this
        // process. The instanceof check reuses that object when it is already a
        // ModuleInstallServiceProxy. In every other case, a new proxy is wrapped around the binder
        // with the same descriptor.
        IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.moduleinstall.internal.IModuleInstallService");
        return iInterfaceQueryLocalInterface instanceof ModuleInstallServiceProxy ? (ModuleInstallServiceProxy) iInterfaceQueryLocalInterface : new ModuleInstallServiceProxy(iBinder, "com.google.android.gms.common.moduleinstall.internal.IModuleInstallService", 0);
    }

    @Override
    public final Feature[] getApiFeatures() {
        return zav.zab;
    }

    /**
     * Has to name the same interface used in asInterface, or the local lookup and the proxy would
     * disagree.
     */
    @Override
    public final String getServiceDescriptor() {
        return "com.google.android.gms.common.moduleinstall.internal.IModuleInstallService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.chimera.container.moduleinstall.ModuleInstallService.START";
    }

    @Override
    public final boolean isOnDemand() {
        // Both flags are constant true for every instance.
        return true;
    }

    @Override
    public final boolean isAutoUpdatable() {
        return true;
    }
}

/*
 * Client entry point for the module-install API. The static block builds the API descriptor once,
 * pairing its name with a converter and a service factory. Each instance passes a descriptor and
 * its connection callbacks on to the base client.
 */
package app.moduleinstall;

import android.content.Context;

import factories.ServiceFactory;

public final class ModuleInstallClient extends api.BaseClient {
    public static final androidx.activity.result.d_2 API;

    static {
        ServiceFactory serviceFactory = new ServiceFactory(11);
        builders.ServiceConverter serviceConverter = new builders.ServiceConverter(1);
        API = new androidx.activity.result.d_2("ModuleInstall.API", serviceConverter, serviceFactory);
    }

    /**
     * The descriptor is taken as an argument, so callers pass API or another one.
     */
    public ModuleInstallClient(Context context, androidx.activity.result.d_2 googleApi, api.ConnectionCallbacks connectionCallbacks, api.ConnectionFailedListener connectionFailedListener) {
        super(context, googleApi, connectionCallbacks, connectionFailedListener);
    }
}

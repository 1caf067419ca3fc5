/*
 * Client entry point for the module-install API. The static block builds the API descriptor once,
 * pairing its name with a client builder and a client key. Each instance passes a descriptor, its
 * options and its settings on to GoogleApi.
 */
package app.moduleinstall;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

public final class ModuleInstallClient extends GoogleApi {
    public static final Api API;

    static {
        Api.ClientKey clientKey = new Api.ClientKey();
        builders.ModuleInstallClientBuilder clientBuilder = new builders.ModuleInstallClientBuilder(1);
        API = new Api("ModuleInstall.API", clientBuilder, clientKey);
    }

    /**
     * The descriptor is taken as an argument, so callers pass API or another one.
     */
    public ModuleInstallClient(Context context, Api googleApi, Api.ApiOptions options, GoogleApi.Settings settings) {
        super(context, googleApi, options, settings);
    }
}

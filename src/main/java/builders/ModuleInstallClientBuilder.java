/*
 * The client builder of ModuleInstallClient.API (play-services-base keeps its own package-private).
 * The client it stands for, ModuleInstallServiceClient, extends the app's client.ServiceClient and
 * is no Api.Client, so buildClient keeps the library's default; nothing builds the API's client.
 */
package builders;

import com.google.android.gms.common.api.Api;

public final class ModuleInstallClientBuilder extends Api.AbstractClientBuilder {
    public ModuleInstallClientBuilder(int kind) {
    }
}

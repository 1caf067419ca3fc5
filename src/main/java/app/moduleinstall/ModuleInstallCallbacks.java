/*
 * Callback interface through which a module-install call delivers its status and its module
 * response.
 */
package app.moduleinstall;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;

public interface ModuleInstallCallbacks extends IInterface {
    void onResult(Status status, ModuleInstallResponse moduleResponse);
}

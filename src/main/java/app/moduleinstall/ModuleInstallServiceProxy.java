/*
 * Client-side binder proxy for the module-install service, built from a binder, a descriptor and
 * an int that all go to its base.
 */
package app.moduleinstall;

import android.os.IBinder;

public final class ModuleInstallServiceProxy extends binder.BaseProxy {
    public ModuleInstallServiceProxy(IBinder iBinder, String str, int i) {
        super(iBinder, str, i);
    }
}

/*
 * Client-side binder proxy for the module-install service. The binder and the descriptor go to
 * play-services-base's binder proxy base; the int is not used.
 */
package app.moduleinstall;

import android.os.IBinder;

import com.google.android.gms.internal.base.zaa;

public final class ModuleInstallServiceProxy extends zaa {
    public ModuleInstallServiceProxy(IBinder iBinder, String str, int i) {
        super(iBinder, str);
    }
}

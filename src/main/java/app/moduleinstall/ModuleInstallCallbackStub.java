/*
 * Binder stub that receives calls on the module-install callback interface and unpacks each call's
 * arguments from the incoming parcel. Only transaction 2 is passed on, to onResult, which
 * subclasses implement. Transactions 1, 3 and 4 are read in full and then throw
 * UnsupportedOperationException. Any other code returns false, so the binder layer treats it as
 * not handled.
 */
package app.moduleinstall;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.internal.base.zac;

public abstract class ModuleInstallCallbackStub extends binder.BinderStub implements ModuleInstallCallbacks {
    public ModuleInstallCallbackStub() {
        // The descriptor passed to the base class names the interface this stub answers to.
        super("com.google.android.gms.common.moduleinstall.internal.IModuleInstallCallbacks", 0);
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2) {
        if (i == 1) {
            Status status = (Status) zac.zaa(parcel, Status.CREATOR);
            com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse moduleInfo = (com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse) zac.zaa(parcel, com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse.CREATOR);
            // zac.zab (no unread data left) runs after the reads and before any action, so the argument list is consumed
            // even on the throwing paths.
            zac.zab(parcel);
            throw new UnsupportedOperationException();
        }
        if (i == 2) {
            Status status = (Status) zac.zaa(parcel, Status.CREATOR);
            ModuleInstallResponse moduleResponse = (ModuleInstallResponse) zac.zaa(parcel, ModuleInstallResponse.CREATOR);
            zac.zab(parcel);
            // This is the only path that returns true. The status and response go to the subclass
            // exactly as read from the parcel.
            onResult(status, moduleResponse);
            return true;
        }
        if (i == 3) {
            Status status = (Status) zac.zaa(parcel, Status.CREATOR);
            ModuleInstallIntentResponse moduleStatusInfo = (ModuleInstallIntentResponse) zac.zaa(parcel, ModuleInstallIntentResponse.CREATOR);
            zac.zab(parcel);
            throw new UnsupportedOperationException();
        }
        if (i != 4) {
            return false;
        }
        Status status = (Status) zac.zaa(parcel, Status.CREATOR);
        zac.zab(parcel);
        throw new UnsupportedOperationException();
    }
}

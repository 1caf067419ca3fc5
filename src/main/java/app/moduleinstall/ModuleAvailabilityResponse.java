/*
 * Parcelable value object reporting whether a set of named modules is available, together with a
 * feature name and a version string. Equality and hashing cover all four fields, so two responses
 * with the same module list, flag and strings compare equal and hash alike. The object goes into a
 * parcel in the safe-parcel layout: an object header, then fields numbered 1 to 4, then a closing
 * step on that header. CREATOR reads it back.
 */
package app.moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import app.annotation.HtmlLogger;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ModuleAvailabilityResponse extends AbstractSafeParcelable {
    /**
     * CREATOR rebuilds instances from a parcel, so its reader has to agree with the field numbers
     * 1 to 4 written in writeToParcel.
     */
    public static final Parcelable.Creator<ModuleAvailabilityResponse> CREATOR = new ModuleAvailabilityResponseCreator(23);
    public final boolean available;
    public final String featureName;
    public final List moduleNames;
    public final String version;

    public ModuleAvailabilityResponse(ArrayList moduleNames, boolean available, String featureName, String version) {
        // moduleNames must not be null. The list is kept by reference, so later changes the caller
        // makes to it show through here.
        HtmlLogger.checkNotNull(moduleNames);
        this.moduleNames = moduleNames;
        this.available = available;
        this.featureName = featureName;
        this.version = version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ModuleAvailabilityResponse)) {
            return false;
        }
        ModuleAvailabilityResponse moduleAvailabilityResponse = (ModuleAvailabilityResponse) obj;
        // The cheap primitive check on available runs first. The list and the two strings are then
        // compared through Objects.equal.
        return this.available == moduleAvailabilityResponse.available && Objects.equal(this.moduleNames, moduleAvailabilityResponse.moduleNames) && Objects.equal(this.featureName, moduleAvailabilityResponse.featureName) && Objects.equal(this.version, moduleAvailabilityResponse.version);
    }

    @Override
    public final int hashCode() {
        // Holds the same four fields that equals compares, so equal objects give equal hashes. The
        // boolean is boxed to fit in the Object array.
        Object[] objArr = new Object[4];
        objArr[0] = Boolean.valueOf(this.available);
        objArr[1] = this.moduleNames;
        objArr[2] = this.featureName;
        objArr[3] = this.version;
        return Arrays.hashCode(objArr);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // beginObject returns the header position, and finishObject must be called with it after
        // every field so the object header is completed.
        int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeStringList(parcel, 1, this.moduleNames, false);
        // Field 2 gets a header of size 4, then a 4-byte int, 1 for true and 0 for false.
        SafeParcelWriter.writeBoolean(parcel, 2, this.available);
        SafeParcelWriter.writeString(parcel, 3, this.featureName, false);
        SafeParcelWriter.writeString(parcel, 4, this.version, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}

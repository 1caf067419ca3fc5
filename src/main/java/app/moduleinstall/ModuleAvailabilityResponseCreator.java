/*
 * The Parcelable.Creator of ModuleAvailabilityResponse. Reads the safe-parcel layout writeToParcel
 * writes: fields 1 to 4, unknown fields skipped.
 */
package app.moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/**
 * Rebuilds a ModuleAvailabilityResponse by reading tagged fields until the object's end position,
 * then passes whatever was read to the constructor, so fields that were never written keep their
 * defaults.
 */
public final class ModuleAvailabilityResponseCreator implements Parcelable.Creator<ModuleAvailabilityResponse> {
    public ModuleAvailabilityResponseCreator(int kind) {
    }

    @Override
    public ModuleAvailabilityResponse createFromParcel(Parcel parcel) {
        // validateObjectHeader returns the parcel position where this object ends, which bounds
        // the loop below.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // These defaults (null, false) reach the constructor when their field is absent.
        ArrayList<String> moduleNames = null;
        boolean available = false;
        String featureName = null;
        String version = null;
        while (parcel.dataPosition() < end) {
            // Each header holds a field id and a size, so skipUnknownField can step past ids it
            // does not know.
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: moduleNames = SafeParcelReader.createStringList(parcel, header); break;
                case 2: available = SafeParcelReader.readBoolean(parcel, header); break;
                case 3: featureName = SafeParcelReader.createString(parcel, header); break;
                case 4: version = SafeParcelReader.createString(parcel, header); break;
                default: SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Checks that reading stopped exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ModuleAvailabilityResponse(moduleNames, available, featureName, version);
    }

    @Override
    public ModuleAvailabilityResponse[] newArray(int size) {
        return new ModuleAvailabilityResponse[size];
    }
}

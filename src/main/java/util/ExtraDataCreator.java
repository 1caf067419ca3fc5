/*
 * The Parcelable.Creator of the chip's extra data: kind 22 makes ExtraData11, 23 ExtraData12,
 * 24 ExtraData13 and 25 ExtraData16, read back from a Parcel or as an empty array.
 */
package util;

import android.os.Parcel;
import android.os.Parcelable;

import renmeren.ExtraData11;
import renmeren.ExtraData12;
import renmeren.ExtraData13;
import renmeren.ExtraData16;

public final class ExtraDataCreator implements Parcelable.Creator {
    public final int kind;

    public ExtraDataCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        switch (kind) {
            case 22: return new ExtraData11(parcel);
            case 23: return new ExtraData12(parcel);
            case 24: return new ExtraData13(parcel);
            default: return new ExtraData16(parcel);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 22: return new ExtraData11[size];
            case 23: return new ExtraData12[size];
            case 24: return new ExtraData13[size];
            default: return new ExtraData16[size];
        }
    }
}

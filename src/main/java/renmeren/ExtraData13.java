/*
 * Holds two strings, FullNameThai and Height, with empty-string defaults and setters that ignore
 * null, and carries them through an Android Parcel, written and read back in that order.
 */
package renmeren;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

import util.ExtraDataCreator;

@JsonIgnoreProperties(value = "stability")
public class ExtraData13 implements
        Parcelable {

    public static final Creator<ExtraData13> CREATOR
            = new ExtraDataCreator(24);
    String FullNameThai;
    String Height;

    public ExtraData13() {
        this.FullNameThai = "";
        this.Height = "";
    }

    /**
     * Reads FullNameThai before Height to match writeToParcel; swapping the two reads would
     * silently exchange their values, since both are plain strings.
     */
    public ExtraData13(Parcel parcel) {
        this.FullNameThai = "";
        this.Height = "";
        this.FullNameThai = parcel.readString();
        this.Height = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @JsonGetter(value = "FullNameThai")
    public String getFullNameThai() {
        return this.FullNameThai;
    }

    @JsonGetter(value = "Height")
    public String getHeight() {
        return this.Height;
    }

    /**
     * Overwrites both fields from the Parcel's current position and, unlike the setters, stores
     * null if null was written.
     */
    public void readFromParcel(Parcel parcel) {
        this.FullNameThai = parcel.readString();
        this.Height = parcel.readString();
    }

    @JsonSetter(value = "FullNameThai")
    public void setFullNameThai(String fullnamethaiValue) {
        if (fullnamethaiValue != null) {
            this.FullNameThai = fullnamethaiValue;
        }
    }

    @JsonSetter(value = "Height")
    public void setHeight(String heightValue) {
        if (heightValue != null) {
            this.Height = heightValue;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(this.FullNameThai);
        parcel.writeString(this.Height);
    }
}

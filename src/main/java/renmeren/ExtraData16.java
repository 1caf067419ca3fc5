/*
 * Holds four string fields and sends them through an Android Parcel, using the same defaults,
 * getters, null-skipping setters and paired write and read logic as the other ExtraData types. The
 * wire sequence is NamePersonToNotify, TelephonePersonToNotify, AddressPersonToNotify,
 * DateRecordPersonToNotify, not the alphabetical declaration order. writeToParcel, the Parcel
 * constructor and readFromParcel all depend on that sequence.
 */
package renmeren;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

import util.ExtraDataCreator;

@JsonIgnoreProperties(value = "stability")
public class ExtraData16 implements
        Parcelable {

    /**
     * The Parcelable contract requires this public static CREATOR for the framework to rebuild
     * instances of this class.
     */
    public static final Creator<ExtraData16> CREATOR
            = new ExtraDataCreator(25);
    String AddressPersonToNotify;
    String DateRecordPersonToNotify;
    String NamePersonToNotify;
    String TelephonePersonToNotify;

    public ExtraData16() {
        this.NamePersonToNotify = "";
        this.TelephonePersonToNotify = "";
        this.AddressPersonToNotify = "";
        this.DateRecordPersonToNotify = "";
    }

    /**
     * Reads the four strings in the write order. A sender that wrote Name "A", Telephone "1",
     * Address "B", DateRecord "C" gets back exactly those values in those fields, and a null
     * written for any one of them is stored here as null.
     */
    public ExtraData16(Parcel parcel) {
        this.NamePersonToNotify = "";
        this.TelephonePersonToNotify = "";
        this.AddressPersonToNotify = "";
        this.DateRecordPersonToNotify = "";
        this.NamePersonToNotify = parcel.readString();
        this.TelephonePersonToNotify = parcel.readString();
        this.AddressPersonToNotify = parcel.readString();
        this.DateRecordPersonToNotify = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @JsonGetter(value = "AddressPersonToNotify")
    public String getAddressPersonToNotify() {
        return this.AddressPersonToNotify;
    }

    @JsonGetter(value = "DateRecordPersonToNotify")
    public String getDateRecordPersonToNotify() {
        return this.DateRecordPersonToNotify;
    }

    @JsonGetter(value = "NamePersonToNotify")
    public String getNamePersonToNotify() {
        return this.NamePersonToNotify;
    }

    @JsonGetter(value = "TelephonePersonToNotify")
    public String getTelephonePersonToNotify() {
        return this.TelephonePersonToNotify;
    }

    /**
     * Applies the same sequence as the constructor, but to an existing object; every field is
     * overwritten, null values included.
     */
    public void readFromParcel(Parcel parcel) {
        this.NamePersonToNotify = parcel.readString();
        this.TelephonePersonToNotify = parcel.readString();
        this.AddressPersonToNotify = parcel.readString();
        this.DateRecordPersonToNotify = parcel.readString();
    }

    /**
     * A null argument is skipped, so the field keeps its prior value, for instance "" on a new
     * object.
     */
    @JsonSetter(value = "AddressPersonToNotify")
    public void setAddressPersonToNotify(String addressValue) {
        if (addressValue != null) {
            this.AddressPersonToNotify = addressValue;
        }
    }

    @JsonSetter(value = "DateRecordPersonToNotify")
    public void setDateRecordPersonToNotify(String dateValue) {
        if (dateValue != null) {
            this.DateRecordPersonToNotify = dateValue;
        }
    }

    @JsonSetter(value = "NamePersonToNotify")
    public void setNamePersonToNotify(String nameValue) {
        if (nameValue != null) {
            this.NamePersonToNotify = nameValue;
        }
    }

    @JsonSetter(value = "TelephonePersonToNotify")
    public void setTelephonePersonToNotify(String telephoneValue) {
        if (telephoneValue != null) {
            this.TelephonePersonToNotify = telephoneValue;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(this.NamePersonToNotify);
        parcel.writeString(this.TelephonePersonToNotify);
        parcel.writeString(this.AddressPersonToNotify);
        parcel.writeString(this.DateRecordPersonToNotify);
    }
}

/*
 * Bundles eleven string fields into one object that can be sent through an Android Parcel and
 * rebuilt on the other side. Every field starts as an empty string. Each setter overwrites its
 * field only when handed a non-null value, and each getter returns the stored string unchanged.
 * writeToParcel emits the fields in one fixed sequence, Title first and CustodyInfo last, which is
 * not the declaration order. The Parcel constructor and readFromParcel read them back in that same
 * sequence, so the three must always be edited together.
 */
package renmeren;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

import util.ExtraDataCreator;

@JsonIgnoreProperties(value = "stability")
public class ExtraData11 implements
        Parcelable {

    /**
     * The Parcelable contract requires a public static field named exactly CREATOR, and the
     * framework reads it when unmarshalling this type, so renaming or removing it stops instances
     * being read back from a Parcel.
     */
    public static final Creator<ExtraData11> CREATOR
            = new ExtraDataCreator(22);
    /**
     * These fields are package-private and declared alphabetically; the order on the wire is set
     * by writeToParcel, not by this listing.
     */
    String Address;
    String CustodyInfo;
    String FullDateOfBirth;
    String FullName;
    String OtherValidTDNumbers;
    String PersonalNumber;
    String PersonalSummary;
    String PhoneNumber;
    String PlaceOfBirth;
    String Profession;
    String Title;

    /**
     * Every field starts as an empty string, so getters on a freshly built object return "" rather
     * than null.
     */
    public ExtraData11() {
        this.Title = "";
        this.FullName = "";
        this.PersonalNumber = "";
        this.FullDateOfBirth = "";
        this.PlaceOfBirth = "";
        this.Address = "";
        this.PhoneNumber = "";
        this.Profession = "";
        this.PersonalSummary = "";
        this.OtherValidTDNumbers = "";
        this.CustodyInfo = "";
    }

    /**
     * Rebuilds an object from a Parcel written by writeToParcel, where each readString consumes
     * the next string, so the reads must follow the write order exactly. For example, if the
     * FullName and PersonalNumber reads were swapped, a parcel carrying FullName "A" then
     * PersonalNumber "7" would come back with FullName "7". A null written by the sender is read
     * back as null and replaces the empty default, because these assignments bypass the setters'
     * null checks.
     */
    public ExtraData11(Parcel parcel) {
        this.Title = "";
        this.FullName = "";
        this.PersonalNumber = "";
        this.FullDateOfBirth = "";
        this.PlaceOfBirth = "";
        this.Address = "";
        this.PhoneNumber = "";
        this.Profession = "";
        this.PersonalSummary = "";
        this.OtherValidTDNumbers = "";
        this.CustodyInfo = "";
        this.Title = parcel.readString();
        this.FullName = parcel.readString();
        this.PersonalNumber = parcel.readString();
        this.FullDateOfBirth = parcel.readString();
        this.PlaceOfBirth = parcel.readString();
        this.Address = parcel.readString();
        this.PhoneNumber = parcel.readString();
        this.Profession = parcel.readString();
        this.PersonalSummary = parcel.readString();
        this.OtherValidTDNumbers = parcel.readString();
        this.CustodyInfo = parcel.readString();
    }

    @Override
    public int describeContents() {
        // Zero declares that the flattened form holds no file descriptors; only strings are
        // written.
        return 0;
    }

    @JsonGetter(value = "Address")
    public String getAddress() {
        return this.Address;
    }

    @JsonGetter(value = "CustodyInfo")
    public String getCustodyInfo() {
        return this.CustodyInfo;
    }

    @JsonGetter(value = "FullDateOfBirth")
    public String getFullDateOfBirth() {
        return this.FullDateOfBirth;
    }

    @JsonGetter(value = "FullName")
    public String getFullName() {
        return this.FullName;
    }

    @JsonGetter(value = "OtherValidTDNumbers")
    public String getOtherValidTDNumbers() {
        return this.OtherValidTDNumbers;
    }

    @JsonGetter(value = "PersonalNumber")
    public String getPersonalNumber() {
        return this.PersonalNumber;
    }

    @JsonGetter(value = "PersonalSummary")
    public String getPersonalSummary() {
        return this.PersonalSummary;
    }

    @JsonGetter(value = "PhoneNumber")
    public String getPhoneNumber() {
        return this.PhoneNumber;
    }

    @JsonGetter(value = "PlaceOfBirth")
    public String getPlaceOfBirth() {
        return this.PlaceOfBirth;
    }

    @JsonGetter(value = "Profession")
    public String getProfession() {
        return this.Profession;
    }

    @JsonGetter(value = "Title")
    public String getTitle() {
        return this.Title;
    }

    /**
     * Refills an existing object from the Parcel's current read position, overwriting all eleven
     * fields in the write order. Unlike the setters it stores null values too, so a getter can
     * return null afterwards.
     */
    public void readFromParcel(Parcel parcel) {
        this.Title = parcel.readString();
        this.FullName = parcel.readString();
        this.PersonalNumber = parcel.readString();
        this.FullDateOfBirth = parcel.readString();
        this.PlaceOfBirth = parcel.readString();
        this.Address = parcel.readString();
        this.PhoneNumber = parcel.readString();
        this.Profession = parcel.readString();
        this.PersonalSummary = parcel.readString();
        this.OtherValidTDNumbers = parcel.readString();
        this.CustodyInfo = parcel.readString();
    }

    /**
     * Like every setter below, a null argument is ignored and the previous value kept, so these
     * setters never store null; setAddress(null) on a new object leaves Address as "".
     */
    @JsonSetter(value = "Address")
    public void setAddress(String addressValue) {
        if (addressValue != null) {
            this.Address = addressValue;
        }
    }

    @JsonSetter(value = "CustodyInfo")
    public void setCustodyInfo(String custodyinfoValue) {
        if (custodyinfoValue != null) {
            this.CustodyInfo = custodyinfoValue;
        }
    }

    @JsonSetter(value = "FullDateOfBirth")
    public void setFullDateOfBirth(String datebirthValue) {
        if (datebirthValue != null) {
            this.FullDateOfBirth = datebirthValue;
        }
    }

    @JsonSetter(value = "FullName")
    public void setFullName(String fullnameValue) {
        if (fullnameValue != null) {
            this.FullName = fullnameValue;
        }
    }

    @JsonSetter(value = "OtherValidTDNumbers")
    public void setOtherValidTDNumbers(String argomValue) {
        if (argomValue != null) {
            this.OtherValidTDNumbers = argomValue;
        }

    }

    @JsonSetter(value = "PersonalNumber")
    public void setPersonalNumber(String personalnumberValue) {
        if (personalnumberValue != null) {
            this.PersonalNumber = personalnumberValue;
        }
    }

    @JsonSetter(value = "PersonalSummary")
    public void setPersonalSummary(String personalSummaryValue) {
        if (personalSummaryValue != null) {
            this.PersonalSummary = personalSummaryValue;
        }
    }

    @JsonSetter(value = "PhoneNumber")
    public void setPhoneNumber(String phonenumberValue) {
        if (phonenumberValue != null) {
            this.PhoneNumber = phonenumberValue;
        }
    }

    @JsonSetter(value = "PlaceOfBirth")
    public void setPlaceOfBirth(String placeBirthValue) {
        if (placeBirthValue != null) {
            this.PlaceOfBirth = placeBirthValue;
        }
    }

    @JsonSetter(value = "Profession")
    public void setProfession(String professionValue) {
        if (professionValue != null) {
            this.Profession = professionValue;
        }
    }

    @JsonSetter(value = "Title")
    public void setTitle(String titleValue) {
        if (titleValue != null) {
            this.Title = titleValue;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(this.Title);
        parcel.writeString(this.FullName);
        parcel.writeString(this.PersonalNumber);
        parcel.writeString(this.FullDateOfBirth);
        parcel.writeString(this.PlaceOfBirth);
        parcel.writeString(this.Address);
        parcel.writeString(this.PhoneNumber);
        parcel.writeString(this.Profession);
        parcel.writeString(this.PersonalSummary);
        parcel.writeString(this.OtherValidTDNumbers);
        parcel.writeString(this.CustodyInfo);
    }
}

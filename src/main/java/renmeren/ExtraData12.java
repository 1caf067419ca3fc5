/*
 * Groups six string fields into a Parcelable object with the same shape as the other ExtraData
 * types: empty-string defaults, getters that return fields as stored, setters that skip null, and
 * a writer and two readers that must agree on one field sequence. Here that sequence is
 * IssuingAuthority, DateOfIssue, DocPersoDateAndTime, EndorsementsAndObservations,
 * TaxExitRequirements, SerNumOfPersoSystem, which differs from the alphabetical declaration order.
 */
package renmeren;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

import util.ExtraDataCreator;

@JsonIgnoreProperties(value = "stability")
public class ExtraData12 implements
        Parcelable {

    /**
     * This field must stay public, static and named CREATOR for the Parcel framework to find it
     * when rebuilding ExtraData12 instances.
     */
    public static final Creator<ExtraData12> CREATOR
            = new ExtraDataCreator(23);
    String DateOfIssue;
    String DocPersoDateAndTime;
    String EndorsementsAndObservations;
    String IssuingAuthority;
    String SerNumOfPersoSystem;
    String TaxExitRequirements;

    public ExtraData12() {
        this.IssuingAuthority = "";
        this.DateOfIssue = "";
        this.DocPersoDateAndTime = "";
        this.EndorsementsAndObservations = "";
        this.TaxExitRequirements = "";
        this.SerNumOfPersoSystem = "";
    }

    /**
     * Reads six strings in the write order. The empty defaults set first are replaced by whatever
     * readString returns, null included, so a field can be null after unmarshalling even though
     * the setters never store null.
     */
    public ExtraData12(Parcel parcel) {
        this.IssuingAuthority = "";
        this.DateOfIssue = "";
        this.DocPersoDateAndTime = "";
        this.EndorsementsAndObservations = "";
        this.TaxExitRequirements = "";
        this.SerNumOfPersoSystem = "";
        this.IssuingAuthority = parcel.readString();
        this.DateOfIssue = parcel.readString();
        this.DocPersoDateAndTime = parcel.readString();
        this.EndorsementsAndObservations = parcel.readString();
        this.TaxExitRequirements = parcel.readString();
        this.SerNumOfPersoSystem = parcel.readString();
    }

    @Override
    public int describeContents() {
        // Only strings are flattened and no file descriptors, so the content mask is zero.
        return 0;
    }

    @JsonGetter(value = "DateOfIssue")
    public String getDateOfIssue() {
        return this.DateOfIssue;
    }

    @JsonGetter(value = "DocPersoDateAndTime")
    public String getDocPersoDateAndTime() {
        return this.DocPersoDateAndTime;
    }

    @JsonGetter(value = "EndorsementsAndObservations")
    public String getEndorsementsAndObservations() {
        return this.EndorsementsAndObservations;
    }

    @JsonGetter(value = "IssuingAuthority")
    public String getIssuingAuthority() {
        return this.IssuingAuthority;
    }

    @JsonGetter(value = "SerNumOfPersoSystem")
    public String getSerNumOfPersoSystem() {
        return this.SerNumOfPersoSystem;
    }

    @JsonGetter(value = "TaxExitRequirements")
    public String getTaxExitRequirements() {
        return this.TaxExitRequirements;
    }

    /**
     * Reuses an existing instance by consuming the next six strings from the Parcel's current
     * position. It must be called only where an ExtraData12 was written; otherwise the fields
     * would take strings meant for other data.
     */
    public void readFromParcel(Parcel parcel) {
        this.IssuingAuthority = parcel.readString();
        this.DateOfIssue = parcel.readString();
        this.DocPersoDateAndTime = parcel.readString();
        this.EndorsementsAndObservations = parcel.readString();
        this.TaxExitRequirements = parcel.readString();
        this.SerNumOfPersoSystem = parcel.readString();
    }

    /**
     * Like all setters here, a null argument leaves the field unchanged; setDateOfIssue(null)
     * after construction keeps DateOfIssue as "".
     */
    @JsonSetter(value = "DateOfIssue")
    public void setDateOfIssue(String dateValue) {
        if (dateValue != null) {
            this.DateOfIssue = dateValue;
        }
    }

    @JsonSetter(value = "DocPersoDateAndTime")
    public void setDocPersoDateAndTime(String docpersodatetimeValue) {
        if (docpersodatetimeValue != null) {
            this.DocPersoDateAndTime = docpersodatetimeValue;
        }
    }

    @JsonSetter(value = "EndorsementsAndObservations")
    public void setEndorsementsAndObservations(String endorsementValue) {
        if (endorsementValue != null) {
            this.EndorsementsAndObservations = endorsementValue;
        }
    }

    @JsonSetter(value = "IssuingAuthority")
    public void setIssuingAuthority(String issuingauthorityValue) {
        if (issuingauthorityValue != null) {
            this.IssuingAuthority = issuingauthorityValue;
        }
    }

    @JsonSetter(value = "SerNumOfPersoSystem")
    public void setSerNumOfPersoSystem(String sernumofpersoValue) {
        if (sernumofpersoValue != null) {
            this.SerNumOfPersoSystem = sernumofpersoValue;
        }
    }

    @JsonSetter(value = "TaxExitRequirements")
    public void setTaxExitRequirements(String taxexitValue) {
        if (taxexitValue != null) {
            this.TaxExitRequirements = taxexitValue;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(this.IssuingAuthority);
        parcel.writeString(this.DateOfIssue);
        parcel.writeString(this.DocPersoDateAndTime);
        parcel.writeString(this.EndorsementsAndObservations);
        parcel.writeString(this.TaxExitRequirements);
        parcel.writeString(this.SerNumOfPersoSystem);
    }
}

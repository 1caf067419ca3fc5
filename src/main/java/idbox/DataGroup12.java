/*
 * DG12, additional document details, parsed by JMRTD's DG12File.
 */
package idbox;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVUtil;

import org.jmrtd.lds.icao.DG12File;

import tlv.TlvTaggedObject;

public final class DataGroup12 extends TlvTaggedObject {
    // Set by parseContent, which runs in the super constructor: no initializers here
    public String issuingAuthority, dateOfIssue, docPersoDateAndTime, endorsementsAndObservations, taxExitRequirements, serNumOfPersoSystem;

    /**
     * The tag given here is the one parseContent wraps back around the value before DG12File
     * parses it.
     */
    public DataGroup12(int tag, ByteArrayInputStream in) throws IOException {
        super(tag, in);
    }

    @Override
    public void parseContent(TLVInputStream tlvIn) throws IOException {
        // readValue yields only the value bytes, so wrapDO rebuilds a full tagged object with this
        // object's tag and a fresh length, which is the form DG12File reads from its stream.
        DG12File file = new DG12File(new ByteArrayInputStream(TLVUtil.wrapDO(tag, tlvIn.readValue())));
        issuingAuthority = file.getIssuingAuthority();
        dateOfIssue = file.getDateOfIssue();
        // The personalization date and time and the personalization system's serial number are
        // stored under shorter field names than DG12File's getters use.
        docPersoDateAndTime = file.getDateAndTimeOfPersonalization();
        endorsementsAndObservations = file.getEndorsementsAndObservations();
        taxExitRequirements = file.getTaxOrExitRequirements();
        serNumOfPersoSystem = file.getPersonalizationSystemSerialNumber();
    }
}

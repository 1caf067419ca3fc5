/*
 * DG11, additional personal details, parsed by JMRTD's DG11File. Lists stay null when the chip
 * leaves them out.
 */
package lds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVUtil;

import org.jmrtd.lds.icao.DG11File;

import tlv.TlvTaggedObject;

public final class DataGroup11 extends TlvTaggedObject {
    // Set by parseContent, which runs in the super constructor: no initializers here
    public String title, fullName, personalNumber, fullDateOfBirth, phoneNumber, profession, personalSummary, custodyInfo;
    /**
     * Raw lists, each a new ArrayList copied from DG11File's list, so later changes to them do not
     * reach the parsed file object.
     */
    public ArrayList placeOfBirth, address, otherValidTDNumbers;

    /**
     * The tag given here becomes the outer tag of the data object that parseContent rebuilds for
     * DG11File.
     */
    public DataGroup11(int tag, ByteArrayInputStream in) throws IOException {
        super(tag, in);
    }

    @Override
    public void parseContent(TLVInputStream tlvIn) throws IOException {
        // The stream holds only the value, so wrapDO puts the tag and a length back in front of it
        // to give DG11File the whole data object it expects.
        DG11File file = new DG11File(new ByteArrayInputStream(TLVUtil.wrapDO(tag, tlvIn.readValue())));
        title = file.getTitle();
        // The holder's name from getNameOfHolder is kept as fullName.
        fullName = file.getNameOfHolder();
        personalNumber = file.getPersonalNumber();
        fullDateOfBirth = file.getFullDateOfBirth();
        // The null check is needed because the ArrayList copy constructor throws a
        // NullPointerException when passed null.
        placeOfBirth = file.getPlaceOfBirth() == null ? null : new ArrayList(file.getPlaceOfBirth());
        address = file.getPermanentAddress() == null ? null : new ArrayList(file.getPermanentAddress());
        phoneNumber = file.getTelephone();
        profession = file.getProfession();
        personalSummary = file.getPersonalSummary();
        otherValidTDNumbers = file.getOtherValidTDNumbers() == null ? null : new ArrayList(file.getOtherValidTDNumbers());
        custodyInfo = file.getCustodyInformation();
    }
}

/*
 * DG16, persons to notify (ICAO 9303-10): a count (02), then one template (A1, A2 ...) a person with
 * the date recorded (5F50), name (5F51), telephone (5F52) and address (5F53). The first person's
 * fields are kept.
 */
package idbox;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.sf.scuba.tlv.TLVInputStream;

import tlv.TlvTaggedObject;

public final class DataGroup16 extends TlvTaggedObject {
    // Set by parseContent, which runs in the super constructor: no initializers here
    public String dateRecordPersonToNotify, namePersonToNotify, telephonePersonToNotify, addressPersonToNotify;

    public DataGroup16(int tag, ByteArrayInputStream in) throws IOException {
        super(tag, in);
    }

    @Override
    public void parseContent(TLVInputStream tlvIn) throws IOException {
        int persons = 0;
        while (tlvIn.available() > 0) {
            int tag = tlvIn.readTag();
            tlvIn.readLength();
            if ((tag & 0xF0) == 0xA0) {
                if (++persons > 1) {
                    return;
                }
                continue; // the first person's template: read into it
            }
            String value = new String(tlvIn.readValue(), StandardCharsets.UTF_8);
            if (tag == 0x5F50) {
                dateRecordPersonToNotify = value;
            } else if (tag == 0x5F51) {
                namePersonToNotify = value;
            } else if (tag == 0x5F52) {
                telephonePersonToNotify = value;
            } else if (tag == 0x5F53) {
                addressPersonToNotify = value;
            }
        }
    }
}

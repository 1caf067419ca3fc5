/*
 * DG13, optional details of the issuing state: the holder's full name in Thai (tag 5F0E, as the
 * DG11 name), the height (5F1A) and an image (5F40), each as a plain TLV object of the content.
 * Objects with other tags are skipped.
 */
package idbox;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.sf.scuba.tlv.TLVInputStream;

import tlv.TlvTaggedObject;

public final class DataGroup13 extends TlvTaggedObject {
    // Set by parseContent, which runs in the super constructor: no initializers here
    public String fullNameThai, height;
    public byte[] imageData;

    public DataGroup13(int tag, ByteArrayInputStream in) throws IOException {
        super(tag, in);
    }

    @Override
    public void parseContent(TLVInputStream tlvIn) throws IOException {
        while (tlvIn.available() > 0) {
            int tag = tlvIn.readTag();
            tlvIn.readLength();
            byte[] value = tlvIn.readValue();
            if (tag == 0x5F0E) {
                fullNameThai = new String(value, StandardCharsets.UTF_8);
            } else if (tag == 0x5F1A) {
                height = new String(value, StandardCharsets.UTF_8);
            } else if (tag == 0x5F40) {
                imageData = value;
            }
        }
    }
}

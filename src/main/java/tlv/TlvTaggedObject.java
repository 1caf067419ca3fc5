/*
 * Base for objects read from a tag-length-value stream. The constructor reads one tag and requires
 * it to equal the expected tag. It then skips the length and passes the same reader to the
 * subclass's parseContent, so subclasses supply only the tag and the content parsing.
 */
package tlv;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Logger;

import net.sf.scuba.tlv.TLVInputStream;

/**
 * TLV tagged object implementation.
 */
public abstract class TlvTaggedObject extends BaseSerializable
{
  private static final Logger LOGGER = Logger.getLogger("org.jmrtd");

  public final int tag;

  /**
   * Constructs an object.
   */
  public TlvTaggedObject(int tag, ByteArrayInputStream in) throws IOException {
    this.tag = tag;

    TLVInputStream tlvIn = null;
    // A stream that is already a TLVInputStream is reused, so reading carries on from its current
    // position; any other stream is wrapped in a new reader.
    if (((Object) in) instanceof TLVInputStream) {
      tlvIn = (TLVInputStream) (Object) in;
    } else {
      tlvIn = new TLVInputStream(in);
    }

    int actualTag = tlvIn.readTag();
    if (this.tag != actualTag) {
      throw new IllegalArgumentException("Was expecting tag " + Integer.toHexString(this.tag) + ", found " + Integer.toHexString(actualTag));
    }
    // the length is consumed but not needed here
    tlvIn.readLength();

    // parseContent runs inside this constructor, before any subclass field initializers have run.
    parseContent(tlvIn);
  }

  /**
   * Parses contents.
   *
   * @param tlvIn an input stream
   *
   * @throws IOException on error reading from the stream
   */
  public abstract void parseContent(TLVInputStream tlvIn) throws IOException;
}

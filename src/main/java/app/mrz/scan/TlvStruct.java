/*
 * Holds a tag, a length and a value, and formats them as one line for logging.
 */
package app.mrz.scan;

import app.format.MessageFormat;

public final class TlvStruct {
    public int length;
    public final int tag;
    public int value;

    public TlvStruct(int tag, int length, int value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[TLStruct ");
        // The tag is printed in hex, for example 31 as 1f. The length follows, then the value is
        // added by MessageFormat.concatInt before the closing bracket.
        builder.append(Integer.toHexString(this.tag));
        builder.append(", ");
        builder.append(this.length);
        builder.append(", ");
        return MessageFormat.concatInt(builder, this.value, "]");
    }
}

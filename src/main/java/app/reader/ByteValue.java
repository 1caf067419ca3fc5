/*
 * Immutable holder for one byte, set once by the constructor.
 */
package app.reader;

public final class ByteValue
{

    public final String toString()
    {
        return String.format("", Byte.valueOf(value));
    }

    public ByteValue(byte value)
    {
        this.value = value;
    }

    public final byte value;
}

package app.reader;

public final class ByteValue
{

    public final String toString()
    {
        return String.format("", Byte.valueOf(value));
    }

    public ByteValue(byte byte0)
    {
        value = byte0;
    }

    public final byte value;
}

package buffer;

import java.util.Arrays;

/** Finds simple TLV objects (one-byte length) in a buffer. */
public final class BufferUtil {
    /** The whole TLV whose one-byte tag is found first at or after from, or null. */
    public static byte[] readTlv(byte tag, byte[] buffer, int from) {
        for (int i = from; i + 1 < buffer.length; i++) {
            if (buffer[i] == tag) {
                return Arrays.copyOfRange(buffer, i, Math.min(buffer.length, i + 2 + (buffer[i + 1] & 0xFF)));
            }
        }
        return null;
    }

    /** The whole TLV whose two-byte tag is found first at or after from, or null. */
    public static byte[] readShortTlv(short tag, byte[] buffer, int from) {
        for (int i = from; i + 2 < buffer.length; i++) {
            if (buffer[i] == (byte) (tag >> 8) && buffer[i + 1] == (byte) tag) {
                return Arrays.copyOfRange(buffer, i, Math.min(buffer.length, i + 3 + (buffer[i + 2] & 0xFF)));
            }
        }
        return null;
    }
}

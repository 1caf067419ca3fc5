/*
 * Byte-array helper of the retail MAC in HtmlLogger: xor of two blocks of the same length.
 */
package app.bytes;

public final class BytesUtil {

    public static byte[] xor(byte[] first, byte[] second) {
        byte[] result = new byte[first.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (first[i] ^ second[i]);
        }
        return result;
    }
}

/*
 * Frame helpers for reader reports: bytesToString gives the first len bytes as uppercase hex pairs
 * joined by spaces, e.g. (2, {0x0A, (byte) 0xFF}) gives "0A FF". putLength and getLength write and
 * read the dwLength of a CCID message: little-endian at bytes 1 to 4.
 */
package app.codec;

import app.card.HexUtil;

import java.util.Arrays;

public final class FrameCodec {

    public static String bytesToString(int len, byte[] bytes) {
        return HexUtil.toHex(" ", Arrays.copyOf(bytes, len));
    }

    public static void putLength(int length, byte[] frame) {
        for (int i = 0; i < 4; i++) {
            frame[1 + i] = (byte) (length >> (8 * i));
        }
    }

    public static int getLength(byte[] frame) {
        return (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF) << 16 | (frame[4] & 0xFF) << 24;
    }
}

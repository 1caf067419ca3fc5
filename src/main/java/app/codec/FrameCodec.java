/*
 * Frame helpers for reader reports: bytesToString gives the first len bytes as uppercase hex pairs
 * joined by spaces, e.g. (2, {0x0A, (byte) 0xFF}) gives "0A FF".
 */
package app.codec;

import app.card.HexUtil;

import java.util.Arrays;

public final class FrameCodec {

    public static String bytesToString(int len, byte[] bytes) {
        return HexUtil.toHex(" ", Arrays.copyOf(bytes, len));
    }
}

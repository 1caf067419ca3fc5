/*
 * Block checksums: csum_lrc_compute gives the XOR (LRC) of the first len bytes as a signed byte,
 * e.g. {0x01, 0x02, 0x03} gives 0x00.
 */
package com.drarivia.readerdk.Tool;

public final class Javacrc {

    public static byte csum_lrc_compute(byte[] data, int len) {
        byte lrc = 0;
        for (int i = 0; i < len; i++) {
            lrc ^= data[i];
        }
        return lrc;
    }
}

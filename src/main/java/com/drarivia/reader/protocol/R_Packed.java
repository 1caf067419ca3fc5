/*
 * Builds a T=1 R-block acknowledging up to sequence bit nr: NAD, PCB 0x80 | nr << 4, LEN 0, LRC.
 */
package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

public final class R_Packed {

    public static void R_Build(int nad, int nr, byte[] out, int[] outLen) {
        out[0] = (byte) nad;
        out[1] = (byte) (0x80 | (nr & 1) << 4);
        out[2] = 0;
        out[3] = Javacrc.csum_lrc_compute(out, 3);
        outLen[0] = 4;
    }
}

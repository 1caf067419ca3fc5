/*
 * Builds a T=1 S-block: NAD, PCB, LEN, information field, LRC. With response 1 the PCB is the
 * request's with bit 5 set, e.g. an IFS request 0xC1 is answered with 0xE1. inf and out may be
 * the same array.
 */
package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

public final class S_Packed {

    public static void S_Build(int nad, int response, byte pcb, byte[] inf, int len, byte[] out, int[] outLen) {
        System.arraycopy(inf, 0, out, 3, len);
        out[0] = (byte) nad;
        out[1] = (byte) (response == 1 ? pcb | 0x20 : pcb);
        out[2] = (byte) len;
        out[3 + len] = Javacrc.csum_lrc_compute(out, 3 + len);
        outLen[0] = len + 4;
    }
}

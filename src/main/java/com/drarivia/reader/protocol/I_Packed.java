/*
 * Builds a T=1 I-block: NAD, PCB (send sequence bit in bit 6, more-data bit in bit 5), LEN, the
 * information field and the LRC. inf and out may be the same array.
 */
package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

public final class I_Packed {

    public static void I_Build(int nad, int ns, int more, byte[] inf, int len, byte[] out, int[] outLen) {
        System.arraycopy(inf, 0, out, 3, len);
        out[0] = (byte) nad;
        out[1] = (byte) ((ns & 1) << 6 | (more & 1) << 5);
        out[2] = (byte) len;
        out[3 + len] = Javacrc.csum_lrc_compute(out, 3 + len);
        outLen[0] = len + 4;
    }
}

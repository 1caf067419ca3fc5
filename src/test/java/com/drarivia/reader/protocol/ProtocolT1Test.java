/*
 * Runs ProtocolT1.protoTransmit over a CardCmd that reads prepared CCID replies from a byte stream
 * and writes its own sends into a buffer nobody reads. replies() wraps each T=1 block in a reply
 * header and adds its LRC. transmit() sends a bodyless SELECT header, expects status 0 and returns
 * only the recvLen bytes of the answer.
 */
package com.drarivia.reader.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.drarivia.reader.devicecontrol.CardCmd;
import com.drarivia.readerdk.Tool.Javacrc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

// A T=1 exchange with a card whose blocks come, each in a CCID reply, from an in-memory stream
public class ProtocolT1Test {

    // Each block (NAD, PCB, INF...) gets its LRC and a CCID reply header.
    static byte[] replies(byte[]... blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] block : blocks) {
            byte[] header = new byte[10];
            // 0x80 is the CCID RDR_to_PC_DataBlock type. Byte 1 is the low byte of the length, the
            // block plus one LRC byte, so a block must stay under 255 bytes.
            header[0] = (byte) 0x80;
            header[1] = (byte) (block.length + 1);
            out.write(header, 0, 10);
            out.write(block, 0, block.length);
            // The LRC covers NAD, PCB, LEN and INF, and is written after them.
            out.write(Javacrc.csum_lrc_compute(block, block.length));
        }
        return out.toByteArray();
    }

    static byte[] transmit(byte[] cardReplies) {
        ProtocolT1 t1 = new ProtocolT1(new CardCmd(new ByteArrayInputStream(cardReplies), new ByteArrayOutputStream()));
        byte[] recv = new byte[16];
        int[] recvLen = new int[1];
        // A four-byte SELECT by name header with no data and no Le.
        assertEquals(0, t1.protoTransmit(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00}, 4, recv, recvLen));
        return Arrays.copyOf(recv, recvLen[0]);
    }

    /**
     * An I-block with NAD 0, PCB 0 (send sequence 0, no chaining), LEN 2 and INF 90 00; transmit
     * returns just 90 00.
     */
    static final byte[] ANSWER = {0x00, 0x00, 0x02, (byte) 0x90, 0x00};

    @Test
    public void anIBlockAskedForAgainIsResentAndItsAnswerRead() {
        // PCB 0x80 is an R-block that asks again for block 0, so the I-block is resent before
        // ANSWER is read.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, transmit(replies(new byte[]{0x00, (byte) 0x80, 0x00}, ANSWER)));
    }

    @Test
    public void repeatedWaitingTimeExtensionsAreAnsweredUntilTheAnswer() {
        // PCB 0xC3 is a WTX request with one INF byte, a multiplier of 1. Two of them come in a
        // row before the answer.
        byte[] wtx = {0x00, (byte) 0xC3, 0x01, 0x01};
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, transmit(replies(wtx, wtx, ANSWER)));
    }
}

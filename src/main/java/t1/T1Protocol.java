/*
 * The ISO 7816-3 T=1 block protocol for CCID readers at TPDU level: the APDU goes out in I-blocks
 * of at most IFSC bytes (chained), the answer comes back in I-blocks (each chained one acknowledged
 * with an R-block), and waiting-time extension requests are answered. Blocks travel in XfrBlock
 * messages of the reader.
 */
package t1;

import android.util.Log;

import app.reader.CcidReader;
import app.reader.ReaderException;
import app.reader.T1Block;
import app.reader.T1ProtocolException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class T1Protocol {
    public final CcidReader reader;
    public int sourceAddress = 0;
    public int destinationAddress = 0;
    /** Block waiting time integer, sent as bBWI of each XfrBlock. */
    public int bwi = 0;
    public int ifsc = 32;
    private int sendSequence = 0;

    public T1Protocol(CcidReader reader) {
        this.reader = reader;
    }

    public static void log(String message) {
        Log.d("T1Protocol", message);
    }

    /** Sends one block and reads the answer block, sending again (up to tries times) when it is damaged. */
    public T1Block exchangeBlock(int tries, T1Block block) throws ReaderException {
        for (int i = 0; ; i++) {
            reader.sendBlock((short) -1, block.toBytes());
            try {
                return new T1Block(reader.receiveResponse(false));
            } catch (T1ProtocolException e) {
                if (i + 1 >= tries) {
                    throw e;
                }
                log("Bad block received, sending again");
            }
        }
    }

    public byte[] transmit(int source, int destination, byte[] apdu) throws ReaderException {
        int offset = 0;
        T1Block reply;
        do {
            int n = Math.min(ifsc, apdu.length - offset);
            boolean more = offset + n < apdu.length;
            reply = answerWaitingTime(source, destination, exchangeBlock(3, new T1Block(source, destination,
                    sendSequence << 6 | (more ? 0x20 : 0), Arrays.copyOfRange(apdu, offset, offset + n))));
            sendSequence ^= 1;
            offset += n;
            if (more && (reply.getBlockType() != 0x80 || (reply.pcb >> 4 & 1) != sendSequence)) {
                throw new T1ProtocolException("Chained block not acknowledged");
            }
        } while (offset < apdu.length);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        while (true) {
            if ((reply.pcb & 0x80) != 0) {
                throw new T1ProtocolException("Expected an I-block, got PCB " + Integer.toHexString(reply.pcb));
            }
            response.write(reply.data, 0, reply.length);
            if ((reply.pcb & 0x20) == 0) {
                return response.toByteArray();
            }
            int next = (reply.pcb >> 6 & 1) ^ 1;
            reply = answerWaitingTime(source, destination, exchangeBlock(3, new T1Block(source, destination, 0x80 | next << 4, null)));
        }
    }

    private T1Block answerWaitingTime(int source, int destination, T1Block reply) throws ReaderException {
        while (reply.pcb == 0xC3) {
            reply = exchangeBlock(3, new T1Block(source, destination, 0xE3, reply.data));
        }
        return reply;
    }
}

/*
 * One ISO 7816-3 T=1 block: NAD (destination and source address), PCB, LEN, the information field
 * and the LRC. I-blocks have PCB bit 8 clear (bit 7 is N(S), bit 6 the chaining bit), R-blocks PCB
 * 10xxxxxx (bit 5 is N(R)), S-blocks 11xxxxxx (0xC0 RESYNCH, 0xC1 IFS, 0xC3 WTX requests; +0x20 for
 * the response).
 */
package app.reader;

public final class T1Block {
    public final int nad;
    public final int pcb;
    public final int length;
    public final byte[] data;

    public T1Block(int source, int destination, int pcb, byte[] data) {
        this.nad = (destination & 0x07) << 4 | (source & 0x07);
        this.pcb = pcb & 0xFF;
        this.data = data == null ? new byte[0] : data;
        this.length = this.data.length;
    }

    /** Parses a received block; a wrong LEN or LRC throws. */
    public T1Block(byte[] block) throws T1ProtocolException {
        if (block.length < 4 || (block[2] & 0xFF) != block.length - 4 || lrc(block, block.length - 1) != block[block.length - 1]) {
            throw new T1ProtocolException("Bad T=1 block");
        }
        this.nad = block[0] & 0xFF;
        this.pcb = block[1] & 0xFF;
        this.length = block[2] & 0xFF;
        this.data = java.util.Arrays.copyOfRange(block, 3, 3 + length);
    }

    public int getBlockType() {
        return pcb & 0xC0;
    }

    public int getControlType() {
        return pcb & 0x3F;
    }

    public byte[] toBytes() {
        byte[] block = new byte[4 + length];
        block[0] = (byte) nad;
        block[1] = (byte) pcb;
        block[2] = (byte) length;
        System.arraycopy(data, 0, block, 3, length);
        block[block.length - 1] = lrc(block, block.length - 1);
        return block;
    }

    private static byte lrc(byte[] block, int end) {
        byte lrc = 0;
        for (int i = 0; i < end; i++) {
            lrc ^= block[i];
        }
        return lrc;
    }
}

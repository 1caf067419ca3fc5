package util;

import java.nio.ByteBuffer;

/**
 * The 16-bit CRC of the serial reader's frames (sent big-endian): CRC-16/CCITT, polynomial 0x1021,
 * initial value 0xFFFF, over the first len bytes of the buffer.
 */
public final class CrcCalculator {
    public short calculate(int len, ByteBuffer buffer) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (buffer.get(i) & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }
}

/*
 * First-in first-out byte ring of a fixed capacity, holding at most capacity - 1 bytes (one slot
 * tells full from empty). addData keeps what fits and returns how many bytes it took; getData
 * moves the oldest n bytes to dst[0..n).
 */
package com.drarivia.readerdk.Tool;

public final class Fifobytebuff {
    private final byte[] buffer;
    private int head;
    private int tail;

    public Fifobytebuff(int capacity) {
        buffer = new byte[capacity];
    }

    public int getDataLen() {
        return (tail - head + buffer.length) % buffer.length;
    }

    public int addData(byte[] src, int n) {
        int count = Math.min(n, buffer.length - 1 - getDataLen());
        for (int i = 0; i < count; i++) {
            buffer[tail] = src[i];
            tail = (tail + 1) % buffer.length;
        }
        return count;
    }

    public int getData(byte[] dst, int n) {
        int count = Math.min(n, getDataLen());
        for (int i = 0; i < count; i++) {
            dst[i] = buffer[head];
            head = (head + 1) % buffer.length;
        }
        return count;
    }
}

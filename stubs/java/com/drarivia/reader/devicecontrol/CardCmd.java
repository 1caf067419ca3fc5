/*
 * Stand-in for the command layer of the vendor's Bluetooth reader SDK (com.drarivia devicecontrol,
 * not available), with the members the protocol classes call. It frames CCID messages over the
 * link's streams: BuildApdu makes a PC_to_RDR_XfrBlock (10-byte header, level parameter in bytes
 * 8-9), CmdSend writes it, CmdRecv reads one RDR_to_PC message (header and data; bError at 8, chain
 * parameter at 9), skipping time extensions. Results: 0 ok, 612 link failure, 0xF001 command failed.
 * No reader is emulated: with no reader on the link, its streams fail and every call gives 612.
 */
package com.drarivia.reader.devicecontrol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CardCmd {
    private final InputStream in;
    private final OutputStream out;
    private byte[] command = new byte[10];
    private int sequence;

    public CardCmd(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public int BuildApdu(byte[] data, int len, int level, int slot) {
        command = new byte[10 + len];
        command[0] = 0x6F;
        for (int i = 0; i < 4; i++) {
            command[1 + i] = (byte) (len >> (8 * i));
        }
        command[5] = (byte) slot;
        command[6] = (byte) sequence++;
        command[8] = (byte) level;
        command[9] = (byte) (level >> 8);
        if (len > 0) {
            System.arraycopy(data, 0, command, 10, len);
        }
        return 0;
    }

    public int CmdSend() {
        try {
            out.write(command);
            out.flush();
            return 0;
        } catch (IOException e) {
            return 612;
        }
    }

    public int CmdRecv(byte[] recv, int[] recvLen) {
        try {
            while (true) {
                readFully(recv, 0, 10);
                int length = (recv[1] & 0xFF) | (recv[2] & 0xFF) << 8 | (recv[3] & 0xFF) << 16 | (recv[4] & 0xFF) << 24;
                if (length < 0 || 10 + length > recv.length) {
                    return 0xF001;
                }
                readFully(recv, 10, length);
                recvLen[0] = 10 + length;
                int status = recv[7] & 0xC0;
                if (status != 0x80) {
                    return status == 0 ? 0 : 0xF001;
                }
            }
        } catch (IOException e) {
            return 612;
        }
    }

    /** Sends the block built by BuildApdu and reads the reply, header included. */
    public int Transmit(byte[] send, int sendLen, byte[] recv, int[] recvLen) {
        int result = CmdSend();
        return result != 0 ? result : CmdRecv(recv, recvLen);
    }

    private void readFully(byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int read = in.read(buffer, offset, length);
            if (read < 0) {
                throw new IOException("link closed");
            }
            offset += read;
            length -= read;
        }
    }
}

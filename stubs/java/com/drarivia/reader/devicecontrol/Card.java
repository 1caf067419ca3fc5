/*
 * Stand-in for the card API of the vendor's classic-Bluetooth reader SDK (com.drarivia
 * devicecontrol, not available), with the members the app calls. It speaks CCID messages to the
 * reader on the link's streams: PowerOn and PowerOff (IccPowerOn/IccPowerOff), transApdu (the APDU
 * as XfrBlocks through CardCmd and ProtocolExtended), getVersion (the data of the firmware escape
 * E0 00 00 18 00) and close (closes the streams). Results: 0 ok, 3 no card, 612 link failure,
 * 0xF001 failure, 0xF002 receive buffer too small.
 */
package com.drarivia.reader.devicecontrol;

import com.drarivia.reader.protocol.ProtocolExtended;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Card {
    private final InputStream in;
    private final OutputStream out;
    private final CardCmd cmd;
    private final ProtocolExtended proto;

    public Card(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        this.cmd = new CardCmd(in, out);
        this.proto = new ProtocolExtended(cmd);
    }

    /** Sends one message of the given type and reads the reply into recv; 3 when no card is in. */
    private int exchange(int type, byte[] data, byte[] recv, int[] recvLen) {
        byte[] message = new byte[10 + data.length];
        message[0] = (byte) type;
        message[1] = (byte) data.length;
        System.arraycopy(data, 0, message, 10, data.length);
        try {
            out.write(message);
            out.flush();
        } catch (IOException e) {
            return 612;
        }
        int result = cmd.CmdRecv(recv, recvLen);
        return result == 0xF001 && (recv[7] & 0x03) == 2 ? 3 : result;
    }

    public int PowerOn() {
        return exchange(0x62, new byte[0], new byte[300], new int[1]);
    }

    public int PowerOff() {
        return exchange(0x63, new byte[0], new byte[300], new int[1]);
    }

    public int transApdu(int length, byte[] send, int[] recvLen, byte[] recv) {
        byte[] answer = new byte[ProtocolExtended.CMD_BUF_SIZE];
        int[] answerLen = new int[1];
        int result = proto.protoTransmit(send, length, answer, answerLen);
        if (result == 0xF005) {
            return 3;
        }
        if (result != 0) {
            return result == 612 ? 612 : 0xF001;
        }
        if (answerLen[0] > recv.length) {
            return 0xF002;
        }
        System.arraycopy(answer, 0, recv, 0, answerLen[0]);
        recvLen[0] = answerLen[0];
        return 0;
    }

    public int getVersion(byte[] version, int[] versionLen) {
        byte[] reply = new byte[300];
        int[] replyLen = new int[1];
        int result = exchange(0x6B, new byte[]{(byte) 0xE0, 0, 0, 0x18, 0}, reply, replyLen);
        if (result != 0 || replyLen[0] < 15) {
            return result != 0 ? result : 0xF001;
        }
        versionLen[0] = Math.min(replyLen[0] - 15, version.length);
        System.arraycopy(reply, 15, version, 0, versionLen[0]);
        return 0;
    }

    public int close() {
        try {
            in.close();
            out.close();
            return 0;
        } catch (IOException e) {
            return 612;
        }
    }
}

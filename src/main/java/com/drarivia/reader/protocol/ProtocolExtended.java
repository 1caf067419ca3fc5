/*
 * Sends a command through mCmd in chunks of at most 261 bytes, each built with a chain flag, and
 * reads a response after every non-final chunk. It then reads response messages until one says no
 * more data follows. Each message has a 10-byte header, and the bytes after it are appended to
 * recvBuffer.
 */
package com.drarivia.reader.protocol;

import com.drarivia.reader.devicecontrol.CardCmd;

public class ProtocolExtended implements IProto {
    public static final int CMD_BUF_SIZE = 4096;
    public static final int MAX_CCID_MESSAGE_LEN = 271;

    public CardCmd mCmd;

    public ProtocolExtended(CardCmd cmd) {
        mCmd = cmd;
    }

    @Override
    public int protoTransmit(byte[] dataToSend, int length, byte[] recvBuffer, int[] rcvLength){

        int iRet = 0;
        int dwSendLen = 0;
        int TagLen = 0;
        byte[] dataSendTotal = new byte[CMD_BUF_SIZE];
        byte[] dataCmd= new byte[CMD_BUF_SIZE];
        byte iCmd;
        int iLength;
        int[] outLen = new int[1];
        // chain flag: 0 single block, 1 first block, 3 middle block, 2 last block
        int bIsAll = 0;
        int offset;

        dwSendLen = length;     //总长度
        // Anything beyond 4096 bytes is dropped.
        dwSendLen = (dwSendLen > CMD_BUF_SIZE) ? CMD_BUF_SIZE : dwSendLen;

        // For example, 600 bytes go out as 261 (flag 1), then 261 (flag 3), then 78 (flag 2).
        if (dwSendLen > 261) { // 扩展字长指令
            iLength = 261;
            bIsAll = 1;
        } else {
            iLength = dwSendLen;
        }

        offset=0;
        do {
            System.arraycopy(dataToSend, offset, dataCmd, 0, iLength);
            mCmd.BuildApdu(dataCmd, iLength, bIsAll, 0);
            iRet = mCmd.CmdSend(); //发送指令
            if (0 != iRet) {
                return iRet;
            }
            offset += iLength;
            dwSendLen -= iLength;
            if (bIsAll == 2 || bIsAll == 0) { //若APDU长度不大于261 或者已经发送完成
                break; //退出循环
            }
            // The reply to a non-final chunk is read into dataSendTotal, but its content is not
            // used; the read only has to succeed before the next chunk goes out.
            iRet = mCmd.CmdRecv(dataSendTotal, outLen); //读取卡返回数据
            if (0 != iRet) {
                return iRet;
            }
            bIsAll = (dwSendLen > 261) ? 3 : 2;
            iLength = (dwSendLen > 261) ? 261 : dwSendLen;
        } while (1 == 1);

        while (1 == 1) {
            iRet = mCmd.CmdRecv(dataSendTotal, outLen); //读取卡返回数据

            if (0 != iRet) {
                // A failed read with 0xFE in byte 8 of the buffer becomes 0xF005, except when the
                // error is 0x264.
                if (iRet != 0x264 && 0xFE == (0xFF & dataSendTotal[8])) {
                    return 0xF005;
                }
                return iRet;
            }
            int dwRecved = outLen[0];
            if (dwRecved < 10) {
                return 0xF001;
            }

            // A reply of exactly 10 bytes adds nothing; a payload that would overflow recvBuffer
            // ends the exchange with 0xF001.
            if (dwRecved > 10) {
                dwRecved -= 10;
                if (dwRecved > dataSendTotal.length - 10 || dwRecved > recvBuffer.length - TagLen) {
                    return 0xF001;
                }
                System.arraycopy(dataSendTotal, 10, recvBuffer, TagLen, dwRecved); //复制数据
                TagLen += dwRecved;
            }

            iCmd = dataSendTotal[9];
            // Byte 9 values 1, 3 and 0x10 mean more data follows; any other value ends with
            // success and the total length collected.
            if (1 != iCmd && 3 != iCmd && 0x10 != iCmd) {
                rcvLength[0] = TagLen;
                return 0;
            }

            //需要再次发送接收指令
            mCmd.BuildApdu(null, 0, 0x10, 0); //发送指令
            iRet = mCmd.CmdSend();
            if (0 != iRet) {
                return iRet;
            }
        }
    }

    @Override
    public int protoRecv(byte[] bRecDataBuff, int[] bRecLength)
    {
        // These interface methods do nothing and return 0.
        return 0;
    }

    @Override
    public int protoIctl(String cmd, String extra){
        return 0;
    }

    @Override
    public int protoSend(byte[] pdu, int length) {
        return 0;
    }
}

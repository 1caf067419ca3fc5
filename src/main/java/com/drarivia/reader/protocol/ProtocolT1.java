/*
 * Runs an I, R and S block exchange as a state machine. protoTransmit splits the outgoing command
 * into I-blocks of at most ifsc bytes and sends each through mCmd. It strips the 10-byte CCID
 * header from every reply. The reply's PCB byte then decides whether to send the next I-block,
 * acknowledge a chained reply with an R-block, answer an S request or finish. Received information
 * fields collect in a FIFO, which is copied out at END. The sequence bits mSn and mCn and the ifsc
 * value live in fields, so they carry over between calls on the same instance.
 */
package com.drarivia.reader.protocol;

import com.drarivia.reader.devicecontrol.CardCmd;
import com.drarivia.readerdk.Tool.Fifobytebuff;
import com.drarivia.readerdk.Tool.Javacrc;

public class ProtocolT1 implements IProto {

    /**
     * Cs is the state to run next, and Ls is the state that built the block just sent. TRANSMIT
     * reads Ls to decide how to interpret the reply. Both are reset to BEGIN at the start of every
     * protoTransmit.
     */
    public int Cs;
    public int Ls;
    /**
     * Largest information field sent in one I-block. It starts at 32 and is changed by protoIctl
     * or by an accepted S IFS request.
     */
    private int ifsc = 32;
    /**
     * Sequence bit of the next I-block this side sends. It is flipped after each I-block is built
     * and reset to 0 by a resync S request.
     */
    public int mSn = 0;
    /**
     * Sequence bit expected in the next I-block from the card. It is flipped only when a received
     * I-block passes both the checksum and the sequence check.
     */
    public int mCn = 0;
    public static final int MAX_SEND_BUFFER = 1024;
    public static final int MAX_RECEIVE_BUFFER = 4096;

    public static final int MORE = 1;
    public static final int NOMORE = 0;

    /**
     * Block-type codes returned by getPackType, taken from the top bits of the PCB byte.
     */
    public final int iIpack = 0x00;
    public final int iRpack = 0x80;
    public final int iSpack_Q = 0xC0;
    public final int iSpack_R = 0xE0;

    /**
     * TRANSMIT shares the value 0 with iIpack, which keeps it distinct from the other state codes,
     * 1 to 12.
     */
    public final int TRANSMIT = iIpack;
    public final int BD_I = 1;
    public final int BD_R = 2;
    public final int BD_S_Q = 3;
    public final int BD_S_R = 4;
    public final int R_BD_I = 5;
    public final int R_BD_R = 6;
    public final int R_BD_S_Q = 7;
    public final int R_BD_S_R = 8;
    public final int BEGIN = 9;
    public final int END = 10;
    public final int ERROR = 11;
    public final int OUT = 12;

    // S 块请求code
    public final byte S_PACK_CMD_RSYNC = 0;
    public final byte S_PACK_CMD_IFSC = 1;
    public final byte S_PACK_CMD_CANCELREQUEST = 2;
    public final byte S_PACK_CMD_BWT = 3;

    public CardCmd mCmd;

    @Override
    public int protoSend(byte[] pdu, int length) {

        return 0;
    }


    @Override
    public int protoRecv(byte[] cardResponse, int[] length) {

        return 0;
    }


    @Override
    public int protoIctl(String cmd, String extra) {
        // Only the IFSC command has an effect. extra must parse as an integer or parseInt throws,
        // and the value is not checked against the 1 to 254 range that ICC_SpackWork applies.
        if (cmd.equalsIgnoreCase("IFSC")) {
            ifsc = Integer.parseInt(extra);
        }
        return 0;
    }

    @Override
    public int protoTransmit(byte[] sendBuffer, int sendLength, byte[] recvBuffer, int[] rcvLength) {
        // Holds the whole outgoing command. BD_I draws chunks from it, and the length still held
        // decides whether another I-block follows.
        Fifobytebuff tempSend = new Fifobytebuff(sendLength + 1);
        tempSend.addData(sendBuffer, sendLength);
        // Collects the information fields of all received I-blocks, in order, until END copies
        // them to the caller.
        Fifobytebuff tempReceive = new Fifobytebuff(MAX_RECEIVE_BUFFER);
        // Reused for every outgoing block. I_Build, R_Build and S_Build write the finished block
        // back into it, with its length in SendLen.
        byte[] SendData = new byte[260];
        int[] SendLen = new int[1];
        byte[] RecData = new byte[260];
        int[] RecvLen = new int[1];
        Cs = BEGIN;
        Ls = BEGIN;
        // Each pass runs one state and sets the next. The loop ends at OUT, or earlier with a
        // return of -1 for a block type or state it does not handle.
        while (Cs != OUT) {
            switch (Cs) {
                case BEGIN:
                    Cs = BD_I;
                    Ls = BEGIN;
                    break;
                case BD_I:
                    // Example with ifsc 32 and a 70-byte command: blocks of 32 and 32 bytes go out
                    // with the more bit set, then the last 6 bytes without it, with the card's
                    // R-block awaited in between.
                    if (tempSend.getDataLen() > ifsc) {
                        tempSend.getData(SendData, ifsc);
                        I_Packed.I_Build(TRANSMIT, mSn, MORE, SendData, ifsc, SendData, SendLen);

                    } else {
                        SendLen[0] = tempSend.getDataLen();
                        tempSend.getData(SendData, tempSend.getDataLen());
                        I_Packed.I_Build(TRANSMIT, mSn, NOMORE, SendData, SendLen[0], SendData, SendLen);

                    }
                    mSn = mSn ^ 1;
                    Cs = TRANSMIT;
                    Ls = BD_I;
                    break;
                case BD_S_Q:
                    break;
                case TRANSMIT:
                    mCmd.BuildApdu(SendData, SendLen[0], 0, 0);
                    // A nonzero Transmit result goes to ERROR without looking at the reply.
                    if (0 == mCmd.Transmit(SendData, SendLen[0], RecData, RecvLen)) {

                        // A reply of at least 14 bytes holds the 10-byte header plus a block's
                        // three prologue bytes and checksum. For example, a 14-byte reply leaves a
                        // 4-byte block with an empty information field.
                        if (RecvLen[0] >= 14 && RecvLen[0] <= RecData.length) {   //去除底层CCID的包头
                            RecvLen[0] = RecvLen[0] - 10;
                            System.arraycopy(RecData, 10, RecData, 0, RecvLen[0]);

                            // The reply is judged by the kind of block last sent, so an R-block
                            // reply means something different after an I-block than after an
                            // R-block.
                            switch (Ls) {
                                case BD_I:
                                    //判断发送块是否正确
                                    switch (getPackType(RecData[1])) {
                                        // A valid I-block reply is stored. If it is chained, it is
                                        // acknowledged with an R-block that carries the updated
                                        // mCn. A wrong sequence bit asks for a resend instead.
                                        case iIpack:
                                            if (checkDataCrc(RecData, RecvLen[0])) {
                                                if(checkDataSq(RecData[1], mCn)) {
                                                    mCn = mCn ^ 1;
                                                    if (moreIData(RecData[1])) {
                                                        // Drops the three prologue bytes and the trailing
                                                        // checksum, keeping only the information field; a
                                                        // 40-byte block yields 36 data bytes.
                                                        RecvLen[0] = RecvLen[0] - 4;
                                                        System.arraycopy(RecData, 3, RecData, 0, RecvLen[0]);
                                                        tempReceive.addData(RecData, RecvLen[0]);
                                                        Cs = BD_R;      // 发送R块
                                                    } else {
                                                        RecvLen[0] = RecvLen[0] - 4;
                                                        System.arraycopy(RecData, 3, RecData, 0, RecvLen[0]);
                                                        tempReceive.addData(RecData, RecvLen[0]);
                                                        Cs = END; // 直接退出
                                                    }
                                                } else {
                                                    // 奇偶性错误，发送R响应
                                                    Cs = R_BD_R;  //发送R块
                                                }
                                            } else {
                                                Cs = ERROR;
                                            }
                                            break;
                                        // An R-block whose sequence bit equals the already flipped
                                        // mSn leads to the next I-block, or ends the exchange when
                                        // nothing is left to send. A mismatch goes to R_BD_I.
                                        case iRpack:
                                            if (checkDataCrc(RecData, RecvLen[0])) {
                                                if (!checkDataSq(RecData[1], mSn)) {
                                                    Cs = R_BD_I;
                                                } else if (tempSend.getDataLen() != 0) {
                                                    // 产生I块请求继续发送
                                                    Cs = BD_I;
                                                } else {
                                                    Cs = END; // 直接退出
                                                }
                                            } else {
                                                Cs = ERROR;
                                            }
                                            break;
                                        // The request is applied first through ICC_SpackWork
                                        // (resync or IFS change) and then answered with an S
                                        // response in BD_S_R.
                                        case iSpack_Q:
                                            if (checkDataCrc(RecData, RecvLen[0])) {
                                                byte[] temp = new byte[RecvLen[0]];
                                                System.arraycopy(RecData, 0, temp, 0, RecvLen[0]);
                                                ICC_SpackWork(temp);
                                                Cs = BD_S_R;
                                            } else {
                                                Cs = ERROR;
                                            }
                                            break;
                                        case iSpack_R:
                                            Cs = ERROR;
                                            break;
                                        default:
                                            return -1;
                                    }
                                    break;

                                case BD_R:
                                    // After an R-block acknowledgement the card should send the
                                    // next I-block of its chain. It is handled the same way as
                                    // under BD_I.
                                    if (getPackType(RecData) == iIpack) {
                                        if (checkDataCrc(RecData, RecvLen[0])) {
                                            if (checkDataSq(RecData[1], mCn)) {
                                                mCn = mCn ^ 1;

                                                if (moreIData(RecData[1])) {
                                                    RecvLen[0] = RecvLen[0] - 4;
                                                    System.arraycopy(RecData, 3, RecData, 0, RecvLen[0]);
                                                    tempReceive.addData(RecData, RecvLen[0]);
                                                    Cs = BD_R;  //再次继续请求
                                                } else {
                                                    RecvLen[0] = RecvLen[0] - 4;
                                                    System.arraycopy(RecData, 3, RecData, 0, RecvLen[0]);
                                                    tempReceive.addData(RecData, RecvLen[0]);

                                                    Cs = END;
                                                }

                                            } else {
                                                //发送R块，要求重发
                                                Cs = R_BD_R;
                                            }
                                        } else {
                                            Cs = ERROR; //接收块出现错误
                                        }
                                    }
                                    else if (getPackType(RecData) == iRpack) {
                                        // An R-block sent in reply to an R-block returns -1 when
                                        // its checksum is valid.
                                        if (checkDataCrc(RecData, RecvLen[0])) {
                                            return -1;
                                        } else {
                                            Cs = ERROR;
                                        }
                                    } else if (getPackType(RecData) == iSpack_Q) {
                                        // Unlike the BD_I path, an S request here goes straight to
                                        // BD_S_R without passing through ICC_SpackWork, so resync
                                        // and IFS values are not applied.
                                        if (checkDataCrc(RecData, RecvLen[0])) {
                                            Cs = BD_S_R;
                                        } else {
                                            Cs = ERROR;
                                        }
                                    } else if (getPackType(RecData) == iSpack_R) {
                                        Cs = ERROR;
                                    } else {
                                        return -1;
                                    }
                                    break;

                                case BD_S_Q:
                                    if (getPackType(RecData) != iSpack_R) {
                                        return -1;
                                    }
                                    if (tempSend.getDataLen() != 0) {
                                        Cs = BD_I;
                                    } else {
                                        Cs = END;
                                    }
                                    Ls = BD_S_Q;
                                    // continue skips the Ls = TRANSMIT assignment at the end of
                                    // this case and jumps straight to the chosen next state.
                                    continue;

                                // After the S response, the card either resumes its chained
                                // I-blocks, sends its own S response or sends another S request.
                                // An S response resumes sending or ends the exchange; a request is
                                // applied and answered as under BD_I.
                                case BD_S_R:
                                    switch (getPackType(RecData)) {

                                        case iIpack:
                                            if (checkDataCrc(RecData, RecvLen[0])) {
                                                if (checkDataSq(RecData[1], mCn)) {
                                                    mCn = mCn ^ 1;
                                                    if (moreIData(RecData[1])) {
                                                        RecvLen[0] = RecvLen[0] - 4;
                                                        System.arraycopy(RecData, 3, RecData, 0, RecvLen[0]);
                                                        tempReceive.addData(RecData, RecvLen[0]);
                                                        Cs = BD_R;
                                                    } else {
                                                        RecvLen[0] = RecvLen[0] - 4;
                                                        System.arraycopy(RecData, 3, RecData, 0, RecvLen[0]);
                                                        tempReceive.addData(RecData, RecvLen[0]);
                                                        Cs = END;
                                                    }
                                                } else {
                                                    Cs = R_BD_R;
                                                }
                                            } else {
                                                Cs = ERROR;
                                            }
                                            break;

                                        case iSpack_R:
                                            if (tempSend.getDataLen() != 0) {
                                                Cs = BD_I;
                                            } else {
                                                Cs = END;
                                            }
                                            Ls = BD_S_Q;
                                            continue;

                                        case iSpack_Q:
                                            if (checkDataCrc(RecData, RecvLen[0])) {
                                                byte[] temp = new byte[RecvLen[0]];
                                                System.arraycopy(RecData, 0, temp, 0, RecvLen[0]);
                                                ICC_SpackWork(temp);
                                                Cs = BD_S_R;
                                            } else {
                                                Cs = ERROR;
                                            }
                                            break;

                                        default:
                                            return -1;
                                    }
                                    break;

                                default:
                                    return -1;
                            }

                        } else
                        {
                            Cs = ERROR;
                        }
                    } else
                    {
                        Cs = ERROR;
                    }
                    // Reached after every reply that is handled with a break.
                    Ls = TRANSMIT;
                    break;

                case BD_R:
                    // Builds an acknowledgement that carries mCn, the sequence bit of the I-block
                    // expected next from the card.
                    R_Packed.R_Build(0, mCn, SendData, SendLen);
                    Cs = TRANSMIT;
                    Ls = BD_R;
                    break;
                case END:
                    // If the collected reply does not fit the caller's buffer, the exchange ends
                    // through ERROR with zero length instead of copying part of it.
                    if (tempReceive.getDataLen() > recvBuffer.length) {
                        Cs = ERROR;
                        break;
                    }
                    rcvLength[0] = tempReceive.getDataLen();
                    tempReceive.getData(recvBuffer, rcvLength[0]);
                    Cs = OUT;
                    break;
                case ERROR:
                    // ERROR still leads to a return of 0, so this outcome can be told apart from
                    // success only by the zero length in rcvLength.
                    recvBuffer[0] = 0;        // 出错时返回空数据
                    rcvLength[0] = 0;
                    Cs = OUT;
                    break;
                // Resends the block still held in SendData, unchanged, and sets Ls to BD_I, so the
                // reply is parsed like any reply to an I-block.
                case R_BD_I:
                    Cs = TRANSMIT;
                    Ls = BD_I;
                    break;
                // No block is built in these states; they end the exchange through ERROR.
                case R_BD_S_Q:
                case R_BD_S_R:
                    Cs = ERROR;
                    Ls = R_BD_S_R;
                    break;
                // Rebuilds the R-block with the current mCn and sets Ls to BD_R, so the reply is
                // parsed like any reply to an R-block.
                case R_BD_R:
                    R_Packed.R_Build(0, mCn, SendData, SendLen);
                    Cs = TRANSMIT;
                    Ls = BD_R;
                    break;
                case BD_S_R:
                    // Copies the request's information field (everything between the three
                    // prologue bytes and the checksum) and echoes it, with the request's PCB, in
                    // the S response. For example, a 5-byte IFS request gives one byte.
                    byte[] tmp = new byte[RecvLen[0]];
                    System.arraycopy(RecData, 3, tmp, 0, RecvLen[0] - 4);
                    S_Packed.S_Build(0, 1, RecData[1], tmp, RecvLen[0] - 4, SendData, SendLen);
                    Cs = TRANSMIT;
                    Ls = BD_S_R;
                    break;
                default:
                    return -1;
            }

        }
        return 0;
    }


    /**
     * Applies an S request, with the low four PCB bits selecting the command. Resync resets both
     * sequence bits. IFS takes the first information byte as the new ifsc only if it lies in 1 to
     * 254. protoTransmit does not use the returned command code.
     */
    private byte ICC_SpackWork(byte[] b)
     {

         byte sub_cmd;
         byte ret;

         sub_cmd = b[1] ;

         switch (sub_cmd&0x0f)
         {
             case S_PACK_CMD_RSYNC :
                 mSn = 0;
                 mCn = 0;
                 break;
             case S_PACK_CMD_IFSC :
                 if (b.length > 3) {
                     int value = (b[3] & 0xFF);
                     if (value >= 1 && value <= 254) {
                         ifsc = value;
                     }
                 }
                 break;
             default :
                 break;
         }
         ret = (byte) (sub_cmd&0x0f);
         return ret;
     }
    /**
     * Classifies a block by its PCB at index 1: bit 7 clear is an I-block, bits 7-6 of 10 an
     * R-block, bits 7-5 of 111 an S response, and the rest (110) an S request. For example, 0xE1
     * is a response and 0xC1 a request.
     */
    private int getPackType(byte[] pbDataSrc) {

        int iret;
        if ((pbDataSrc[1] & 0x80) == 0x00) {
            iret = iIpack;
        } else if ((pbDataSrc[1] & 0xC0) == 0x80) {
            iret = iRpack;
        } else if ((pbDataSrc[1] & 0xE0) == 0xE0) {
            iret = iSpack_R;
        } else {
            iret = iSpack_Q;
        }
        return iret;
    }

    /**
     * Same classification as the array overload, applied to the PCB byte itself.
     */
    private int getPackType(byte ctl) {

        int iret;
        if ((ctl & 0x80) == 0x00) {
            iret = iIpack;
        } else if ((ctl & 0xC0) == 0x80) {
            iret = iRpack;
        } else if ((ctl & 0xE0) == 0xE0) {
            iret = iSpack_R;
        } else {
            iret = iSpack_Q;
        }
        return iret;
    }

    /**
     * Compares the last byte of the block with the LRC of all the bytes before it. cdData must be
     * at least 1, or the index is negative.
     */
    private boolean checkDataCrc(byte[] pbData, int cdData) {
        int rcrc = pbData[cdData - 1];
        return rcrc == Javacrc.csum_lrc_compute(pbData, cdData - 1);
    }

    /**
     * With bit 7 clear (I-block), the sequence bit is bit 6; with bit 7 set, it is bit 4. That bit
     * is compared with the parity of sqData; for example, PCB 0x40 matches sqData 1 and PCB 0x80
     * matches sqData 0.
     */
    private boolean checkDataSq(byte pbData, int sqData) {
        if ((pbData & 0x80) == 0x00) {
            return ((pbData & 0x40) >> 6) == sqData % 2;
        } else if ((pbData & 0x80) == 0x80) {
            return ((pbData & 0x10) >> 4) == sqData % 2;
        }
        return false;
    }

    /**
     * True when bit 5 of an I-block's PCB, the more-data bit, is set; for example, 0x60 means more
     * data follows.
     */
    private boolean moreIData(byte pbData) {

        return ((pbData & 0x20) != 0);
    }

    /**
     * Every block protoTransmit sends and receives goes through this CardCmd.
     */
    public ProtocolT1(CardCmd cmd) {
        mCmd = cmd;
    }
}

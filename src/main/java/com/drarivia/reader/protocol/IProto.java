/*
 * A card protocol over a CardCmd link: protoTransmit sends a command and collects the card's
 * whole reply; each method returns 0 or an error code.
 */
package com.drarivia.reader.protocol;

public interface IProto {
    int protoTransmit(byte[] dataToSend, int length, byte[] recvBuffer, int[] rcvLength);

    int protoRecv(byte[] recvBuffer, int[] rcvLength);

    int protoIctl(String cmd, String extra);

    int protoSend(byte[] pdu, int length);
}

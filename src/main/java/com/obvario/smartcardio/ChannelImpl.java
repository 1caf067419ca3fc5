/*
 * Logical channel of a BluetoothCard. Every APDU goes through the card's terminal with
 * transmitApdu after the card's state and exclusive-access checks; a channel other than 0 is put
 * into the CLA byte (1 to 3 in bits 0-1, 4 to 19 as 0x40 plus bits 0-3). close sends MANAGE
 * CHANNEL close for that number; the basic channel 0 cannot be closed.
 */
package com.obvario.smartcardio;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

final class ChannelImpl extends CardChannel {
  private final BluetoothCard card;
  private final int channel;
  private volatile boolean closed;

  public ChannelImpl(BluetoothCard card, int channel) {
    this.card = card;
    this.channel = channel;
  }

  @Override
  public final Card getCard() { return card; }

  @Override
  public final int getChannelNumber() {
    checkOpen();
    return channel;
  }

  @Override
  public final ResponseAPDU transmit(CommandAPDU command) throws CardException {
    return new ResponseAPDU(transmitBytes(command.getBytes()));
  }

  @Override
  public final int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
    byte[] apdu = new byte[command.remaining()];
    command.get(apdu);
    byte[] reply = transmitBytes(apdu);
    response.put(reply);
    return reply.length;
  }

  @Override
  public final void close() throws CardException {
    if (channel == 0) {
      throw new IllegalStateException("Cannot close basic logical channel");
    }
    if (closed) {
      return;
    }
    try {
      transmitBytes(new byte[]{0x00, 0x70, (byte) 0x80, (byte) channel});
    } finally {
      closed = true;
    }
  }

  private void checkOpen() {
    if (closed) {
      throw new IllegalStateException("Logical channel has been closed");
    }
    card.checkState();
  }

  private byte[] transmitBytes(byte[] apdu) throws CardException {
    checkOpen();
    card.checkExclusive();
    if (channel != 0 && apdu.length > 0) {
      apdu[0] = (byte) (channel < 4 ? (apdu[0] & 0xBC) | channel
          : (apdu[0] & 0xB0) | 0x40 | (channel - 4));
    }
    try {
      return card.getTransport().transmitApdu(apdu, apdu.length);
    } catch (CardError | InterruptedException | TimeoutException ex) {
      card.recordFailure(ex);
      throw new CardException("transmit() failed", ex);
    }
  }
}

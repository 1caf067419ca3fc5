/*
 * Implements javax.smartcardio.Card over a BluetoothCardTerminal transport. The constructor maps
 * the protocol string to a bit value, then powers on and negotiates unless direct mode was asked
 * for, and creates the basic channel. The card then moves between state 1 (active), 2 (removed)
 * and 3 (disconnected), and checkState enforces this before most operations. Exclusive access is a
 * single owner thread, which beginExclusive and endExclusive set and clear and checkExclusive
 * enforces. Transport failures are wrapped in CardException, and a CardRemovedException first
 * moves the card to the removed state. getDeviceInfo reads a text characteristic of the terminal.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

public final class BluetoothCard extends Card {
  /**
   * Sent by openLogicalChannel; the reply must be exactly three bytes ending in status word
   * 0x9000, and its first byte becomes the new channel's number.
   */
  private static final byte[] OPEN_CHANNEL_COMMAND
      = {0x00, 0x70, 0x00, 0x00, 0x01};

  private final BluetoothCardTerminal transport;

  private final ATR atr;

  /**
   * Protocol value as getProtocol maps it: 0 direct, 1 T=0, 2 T=1.
   */
  public final int protocol;

  private final ChannelImpl basicChannel;

  /**
   * 1 after construction, 2 once removal is detected, 3 after disconnect; volatile so that
   * unsynchronized checks see updates from other threads.
   */
  private volatile int state;

  /**
   * Owner of exclusive access or null; volatile because checkExclusive reads it without locking.
   */
  private volatile Thread exclusiveOwner;

  // Status word from the last two bytes of a response, -1 if too short
  private static int statusWord(byte[] data) {
    if (data.length < 2) {
      return -1;
    }
    // Example: a response ending 0x90 0x00 gives 0x9000; the 0xFF masks stop negative bytes from
    // sign-extending.
    return ((data[(data.length-2)] & 0xFF) << 8)
               | (data[(data.length-1)] & 0xFF);
  }

  public final void checkExclusive() {
    // Read into a local once, so the null check and the comparison see the same value even if
    // another thread changes the field.
    Thread exclusiveOwner = this.exclusiveOwner;
    if (exclusiveOwner == null) {
      return;
    }
    if (exclusiveOwner != Thread.currentThread()) {
      // The checked CardException is thrown without being declared
      throw sneakyThrow(
          new CardException("Exclusive access established by another Thread"));
    }
  }

  public final void recordFailure(Exception ex) {
    // Only removal changes state; other failures leave the card active and are just wrapped by the
    // calling method.
    if (ex instanceof CardRemovedException) {
      state = 2;
    }
  }
  public BluetoothCard(BluetoothCardTerminal transport, String protocol)
      throws ConnectionFailedException, FrameErrorException,
             ConnectionLostException, ChannelBusyException,
             TransmissionException, ProtocolMismatchException,
             CardRemovedException, CardTimeoutException,
             CardResetFailedException, CardNotPoweredException,
             InvalidArgumentException, IoFailureException, ErrorCodeException,
             ReaderBusyException, DeviceNotReadyException,
             CharacteristicWriteException, InterruptedException,
             TimeoutException {
    int requestedProtocol;
    // Example: "*" requests both bits as 3; "t=1" matches case-insensitively and gives 2, but "*"
    // must match exactly.
    if (protocol.equals("*")) {
      requestedProtocol = 3;
    } else {
      if (protocol.equalsIgnoreCase("T=0")) {
        requestedProtocol = 1;
      } else {
        if (protocol.equalsIgnoreCase("T=1")) {
          requestedProtocol = 2;
        } else {
          if (protocol.equalsIgnoreCase("direct")) {
            requestedProtocol = 0;
          } else {
            throw new IllegalArgumentException("Unsupported protocol "
                                                   + protocol);
          }
        }
      }
    }

    this.transport = transport;

    byte[] atrBytes;
    // Direct mode skips power-on and negotiation and uses an empty ATR, so protocol stays 0 and
    // the transport is not contacted.
    if (requestedProtocol == 0) {
      atrBytes = new byte[0];
      this.atr = new ATR(atrBytes);
      this.protocol = requestedProtocol;
    } else {
      atrBytes = transport.powerOn();
      atr = new ATR(atrBytes);
      // The negotiated result, not the requested mask, is stored, so for "*" it can differ from 3.
      this.protocol = transport.setProtocol(requestedProtocol);
    }

    // State becomes 1 only after every step above has succeeded, because any exception aborts
    // construction first.
    basicChannel = new ChannelImpl(this, 0);
    state = 1;
  }

  public final void checkState() {
    int state = this.state;
    // Any value other than 2 or 3, including 1, passes silently.
    if (state == 3) {
      throw new IllegalStateException("Card has been disconnected");
    }
    if (state == 2) {
      throw new IllegalStateException("Card has been removed");
    }
  }
  /**
   * Synchronized so two threads cannot both see no owner and both claim access.
   */
  @Override
  public final synchronized void beginExclusive() throws CardException {
    checkState();
    // A second call from the owning thread also fails, because any non-null owner is rejected.
    if (exclusiveOwner != null) {
      throw new CardException("Exclusive access has already been assigned to "
                                 + "Thread "
                                 + exclusiveOwner.getName());
    }
    exclusiveOwner = Thread.currentThread();
  }

  public final BluetoothCardTerminal getTransport() {
    return transport;
  }

  public final boolean isUsable() {
    int state = this.state;
    if (state != 1) {
      return false;
    }
    // Direct mode has no powered card to check, so it is usable whenever state is 1.
    if (protocol == 0) {
      return true;
    }
    // A transport card state other than 6 counts as card loss and persists: state moves to 2 and
    // later checkState calls fail with "removed".
    int status = transport.state.getCardState();
    if (status != 6) {
      this.state = 2;
      return false;
    }
    return true;
  }

  @Override
  public final void disconnect(boolean reset) throws CardException {
    int state = this.state;
    // A second disconnect, or one after removal, returns without doing anything.
    if (state != 1) {
      return;
    }
    // If another thread holds exclusive access, a CardException is thrown here before anything
    // changes.
    checkExclusive();
    try {
      if (reset) {
        try {
          // A reset is done by powering the card on again through the transport.
          transport.powerOn();
        } catch (CardError | InterruptedException | TimeoutException ex) {
          throw new CardException("disconnect() failed", ex);
        }
      }
    } finally {
      // The finally block marks the card disconnected and drops exclusive ownership even when the
      // reset throws.
      this.state = 3;
      exclusiveOwner = null;
    }
  }

  @Override
  public final synchronized void endExclusive() {
    checkState();
    // Only the owner may release; with no owner the call also fails, since null never equals the
    // current thread.
    if (exclusiveOwner != Thread.currentThread()) {
      throw new IllegalStateException(
          "Exclusive access not assigned to current Thread");
    }
    exclusiveOwner = null;
  }

  @Override
  public final ATR getATR() { return atr; }

  @Override
  public final CardChannel getBasicChannel() {
    // Throws once the card is disconnected or removed, although the channel object is still held.
    checkState();
    return basicChannel;
  }

  @Override
  public final String getProtocol() {
    switch (protocol) {
      case 0:
        return "direct";
      case 1:
        return "T=0";
      case 2:
        return "T=1";
    }
    // Reached only if setProtocol returned a value other than 0, 1 or 2.
    return "Unknown protocol " + protocol;
  }

  @Override
  public final CardChannel openLogicalChannel() throws CardException {
    checkState();
    checkExclusive();
    try {
      byte[] response = transport.transmitApdu(OPEN_CHANNEL_COMMAND, 5);
      // Example: reply 01 90 00 passes and yields channel 1; a two-byte reply fails even with
      // status 0x9000.
      if (response.length != 3 || statusWord(response) != 0x9000) {
        throw new CardException(
            "openLogicalChannel() failed, card response: "
            + HexUtils.toHexString(response));
      }
      return new ChannelImpl(this, response[0]);
    } catch (CardError | InterruptedException | TimeoutException ex) {
      // Removal is recorded before wrapping, so later calls fail in checkState.
      recordFailure(ex);
      throw new CardException("openLogicalChannel() failed", ex);
    }
  }

  @Override
  public final String toString() {
    return "Bluetooth card"
               + " in " + transport.getName()
               + ", protocol " + getProtocol()
               + ", state " + CardStateNames.nameOf(state);
  }

  @Override
  public final byte[] transmitControlCommand(int controlCode,
                                             byte[] command) throws CardException {
    checkState();
    checkExclusive();
    // A null command is rejected after the state checks and before any transport call.
    Objects.requireNonNull(command);
    try {
      return transport.transmitControl(controlCode, command, command.length);
    } catch (CardError | InterruptedException | TimeoutException ex) {
      recordFailure(ex);
      throw new CardException("transmitControlCommand() failed", ex);
    }
  }

  /**
   * Reads the terminal's GATT characteristic with the 16-bit UUID uuid16 (e.g. 0x2A26, the firmware
   * revision) as text; port names the terminal.
   */
  public final String getDeviceInfo(String port, int uuid16, long timeout) throws CardException {
    checkState();
    UUID uuid = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16));
    try {
      for (BluetoothGattService service : transport.getServices()) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (characteristic != null) {
          transport.readCharacteristic(characteristic, timeout);
          return characteristic.getStringValue(0);
        }
      }
    } catch (CardError | InterruptedException | TimeoutException ex) {
      recordFailure(ex);
    }
    throw new CardException("getDeviceInfo() failed");
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

/*
 * Presents the PICC side of a wrapped CardSession, forwarding each reader operation to the
 * delegate under the delegate's monitor. Its protocol mask of 2 lets the terminal check pass
 * only when preferred protocols include bit 2. selectProtocol stores the chosen protocol and marks
 * card state 6 without asking the reader. powerOn passes three fixed read settings to the ATR read
 * and never reapplies parameters.
 */
package com.obvario.smartcardio;

import java.util.concurrent.TimeoutException;

final class PiccSession extends CardSession {
  private final CardSession delegate;

  /**
   * This field and the next two go unchanged to delegate.readPiccAtr; nothing in this class
   * reassigns them.
   */
  private byte commandCode = -1;

  private byte maxRetries = 10;

  private int waitTime = 100;

  public PiccSession(CardSession delegate) {
    super(delegate.getManager(), delegate.getDevice());
    this.delegate = delegate;
    // Mask 2: a preferred value of 1 alone fails the terminal check in selectProtocol.
    this.state.setProtocols(2);
    this.state.setCardState(0);
    this.state.setEnd(4000);
    // The expression evaluates to 10752.
    this.state.setStep(4000 + 10752 - 4000);
    this.state.setLimit(129032);
  }

  @Override
  public final int selectProtocol(int preferredProtocols, long timeout)
      throws ProtocolMismatchException {

    // Example: preferred 3 & 2 gives 2 and passes; preferred 1 & 2 gives 0 and throws.
    if ((this.state.getProtocols() & preferredProtocols) == 0) {
      throw new ProtocolMismatchException(
          "Preferred protocols does not match with the terminal");
    }
    int selectedProtocol;
    // Preferred 3 passes the mask yet still selects 1 here when the card supports only bit 1.
    if ((preferredProtocols & 2) != 0
        && (protocol.getSupportedProtocols() & 2) != 0) {
      selectedProtocol = 2;
    } else {
      if ((preferredProtocols & 1) != 0
          && (protocol.getSupportedProtocols() & 1) != 0) {
        selectedProtocol = 1;
      } else {
        throw new ProtocolMismatchException(
            "Preferred protocols does not match with the card");
      }
    }
    // No parameters are sent to the reader; the choice is only recorded in the protocol.
    if ((selectedProtocol & 2) != 0) {
      protocol.setProtocol(2);
    } else {
      protocol.setProtocol(1);
    }

    // Set unconditionally, since nothing after the checks above can fail.
    this.state.setCardState(6);

    return protocol.getActiveProtocol();
  }

  @Override
  public final int getStatus() {
    return delegate.getStatus();
  }

  @Override
  public final String getName() {
    return super.getName() + " PICC";
  }

  @Override
  public final synchronized void checkAccess() {
    // Locks this session rather than the delegate.
    delegate.checkAccess();
  }

  @Override
  public final void powerOff(long timeout)
      throws CardNotFoundException, DescriptorValueException,
             AuthenticationFailedException, ConnectionFailedException,
             FrameErrorException, ConnectionLostException,
             ChannelBusyException, TransmissionException,
             ServiceNotStartedException, CardTimeoutException,
             ControlException, GattConnectException, ReaderBusyException,
             NotificationException, DeviceNotReadyException,
             CharacteristicWriteException, InterruptedException,
             TimeoutException {
    synchronized (delegate) {
      delegate.powerOff(timeout);
    }
  }

  @Override
  public final byte[] transmitApdu(int cla, byte[] commandApdu, int rapdu,
                                   long timeout)
      throws ConnectionFailedException, FrameErrorException,
             ConnectionLostException, ChannelBusyException,
             TransmissionException, CardTimeoutException, ReaderBusyException,
             DeviceNotReadyException, CharacteristicWriteException,
             InterruptedException, TimeoutException {
    synchronized (delegate) {
      return delegate.transmitApdu(cla, commandApdu, rapdu, timeout);
    }
  }

  @Override
  public final byte[] transmitControl(byte[] command, int rcontrol, long timeout)
      throws ConnectionFailedException, FrameErrorException,
             ConnectionLostException, ChannelBusyException,
             TransmissionException, CardTimeoutException, ErrorCodeException,
             ReaderBusyException, DeviceNotReadyException,
             CharacteristicWriteException, InterruptedException,
             TimeoutException {
    synchronized (delegate) {
      // Routed to delegate.transmitPicc, where IccSession uses transmitIcc.
      return delegate.transmitPicc(command, rcontrol, timeout);
    }
  }

  @Override
  public final byte[] powerOn(long timeout)
      throws ConnectionFailedException, FrameErrorException,
             ConnectionLostException, ChannelBusyException,
             TransmissionException, CardTimeoutException,
             CardResetFailedException, CardNotPoweredException,
             ErrorCodeException, ReaderBusyException, DeviceNotReadyException,
             CharacteristicWriteException, InterruptedException,
             TimeoutException {
    // Clearing first means a failure below leaves the context cleared.
    protocol.clear();
    synchronized (delegate) {
      delegate.powerOnPicc(timeout);
    }
    // A 10 ms pause outside the delegate's monitor, so the delegate stays available to other
    // threads in between.
    Thread.sleep(10L);
    byte[] atr;
    synchronized (delegate) {
      // The fixed command code, retry count and wait time from the fields are passed on with the
      // caller's timeout.
      atr = delegate.readPiccAtr(commandCode, maxRetries, waitTime, timeout);
    }
    // A clone goes to the context, so later changes to the returned array do not reach the parsed
    // ATR.
    protocol.setAtr(atr.clone());
    protocol.parseAtr();
    // Unlike IccSession.powerOn, no parameters are reapplied here even when the card state is 6.
    return atr;
  }
}

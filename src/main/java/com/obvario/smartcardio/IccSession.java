/*
 * Presents the ICC side of a wrapped CardSession: each reader operation is forwarded to the
 * delegate while holding the delegate's monitor, so forwarded calls from different threads never
 * interleave on it. The constructor seeds the inherited state, and its protocol mask of 3 lets the
 * terminal accept protocol bits 1 and 2. selectProtocol picks a protocol, pushes its parameters to
 * the reader with at most one power-on retry, and on success sets the card state to 6. While
 * that flag holds, powerOn reapplies the parameters after every reset.
 */
package com.obvario.smartcardio;

import java.util.concurrent.TimeoutException;

final class IccSession extends CardSession {
  private final CardSession delegate;

  public IccSession(CardSession delegate) {
    super(delegate.getManager(), delegate.getDevice());
    this.delegate = delegate;
    // Terminal protocol mask tested first in selectProtocol; 3 admits both bit 1 and bit 2.
    this.state.setProtocols(3);
    // Card state 0: no protocol has been applied yet; a successful selectProtocol changes it to 6.
    this.state.setCardState(0);
    this.state.setEnd(4800);
    this.state.setStep(12903);
    this.state.setLimit(75000);
  }

  @Override
  public final int selectProtocol(int preferredProtocols, long timeout)
      throws ProtocolMismatchException, InterruptedException {

    // Example: preferred 1 & 3 gives 1 and passes; preferred 0 gives 0 and throws before the
    // card's protocols are consulted.
    if ((this.state.getProtocols() & preferredProtocols) == 0) {
      throw new ProtocolMismatchException(
          "Preferred protocols does not match with the terminal");
    }
    int selectedProtocol;
    // Bit 2 wins when both sides allow it: preferred 3 with card support 3 selects 2, while card
    // support 1 falls through to 1.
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

    // Read before the loop; its offset and retries are copied back after a successful apply, and
    // its mode decides whether a retry is allowed.
    TransferState originalState = protocol.getParameters();

    // 3: apply the parameters, 1: applied, 2: failed (one retry after a power on)
    int state = 3;
    // Each pass handles one state; the loop exits only from state 1, or from state 2 once mode is
    // already 0.
    for (;;) {
      if (state == 3) {
        // selectedProtocol is exactly 1 or 2 here, so the context protocol simply becomes that
        // value.
        if ((selectedProtocol & 2) != 0) {
          protocol.setProtocol(2);
        } else {
          protocol.setProtocol(1);
        }
        try {
          // Holding the delegate's monitor keeps this reader exchange from overlapping other
          // forwarded calls.
          synchronized (delegate) {
            delegate.applyParameters(protocol, timeout);
          }
          state = 1;
        } catch (CardError | TimeoutException ex) {
          state = 2;
        }
      } else if (state == 1) {
        protocol.setOffset(originalState.getOffset());
        protocol.setRetries(originalState.getRetries());
        break;
      } else if (state == 2) {
        // Nonzero mode grants one retry; mode is cleared first, so a second failure reaches the
        // else branch and ends the loop.
        if (originalState.getMode() != 0) {
          originalState.setMode(0);
          try {
            powerOn();
            state = 3;
          } catch (CardError | TimeoutException ex) {
            // A failed power-on returns to state 2, which now sees mode 0 and exits.
            state = 2;
          }
        } else {
          break;
        }
      }
    }
    // Only a successful apply sets card state 6; after a failure the protocol is reset to 0 and
    // returned instead of an exception being thrown.
    if (state == 1) {
      this.state.setCardState(6);
    } else {
      protocol.setProtocol(0);
    }
    // Gives 1 or 2 after success and 0 after a failed apply.
    return protocol.getActiveProtocol();
  }

  @Override
  public final int getStatus() {
    return delegate.getStatus();
  }

  @Override
  public final String getName() {
    return super.getName() + " ICC";
  }

  @Override
  public final synchronized void checkAccess() {
    // Locks this session, not the delegate as the transfer methods do.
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
      // Control commands are routed to delegate.transmitIcc; PiccSession uses transmitPicc
      // instead.
      return delegate.transmitIcc(command, rcontrol, timeout);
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
    // The context is cleared before powering on, so a failure in the steps below leaves it
    // cleared.
    protocol.clear();
    synchronized (delegate) {
      delegate.powerOnIcc(timeout);
    }
    // Sleeps 10 ms outside the delegate's monitor, between the two locked steps, so other threads
    // can use the delegate during the pause.
    Thread.sleep(10L);
    byte[] atr;
    synchronized (delegate) {
      atr = delegate.readIccAtr(timeout);
    }
    // The context gets a clone, so a caller changing the returned array cannot alter the stored
    // ATR.
    protocol.setAtr(atr.clone());
    protocol.parseAtr();

    // Card state 6 follows only a successful selectProtocol, so a reset after negotiation reapplies
    // the chosen parameters; before negotiation none are sent.
    if (this.state.getCardState() == 6) {
      synchronized (delegate) {
        delegate.applyParameters(protocol, timeout);
      }
    }
    return atr;
  }
}

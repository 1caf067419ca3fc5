/*
 * Stand-in for the vendor's dual-slot Bluetooth reader (its GATT command protocol is not
 * available): the base that IccSession and PiccSession extend and forward to. No reader is
 * emulated: it answers as the SDK does with no reader in range, so connecting and every reader
 * command fail with ConnectionFailedException.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;

import java.util.concurrent.TimeoutException;

abstract class CardSession extends BluetoothCardTerminal {

  public CardSession(BluetoothTerminalManager manager, BluetoothDevice device) {
    super(manager, device);
  }

  /** No reader: -1, as BluetoothCardTerminal.queryStatus. */
  public int getStatus() {
    return -1;
  }

  public void checkAccess() {
  }

  public void applyParameters(ProtocolHandler parameters, long timeout)
      throws ConnectionFailedException, InterruptedException, TimeoutException {
    throw new ConnectionFailedException();
  }

  public void powerOnIcc(long timeout)
      throws ConnectionFailedException, InterruptedException, TimeoutException {
    throw new ConnectionFailedException();
  }

  public byte[] readIccAtr(long timeout)
      throws ConnectionFailedException, InterruptedException, TimeoutException {
    throw new ConnectionFailedException();
  }

  public void powerOnPicc(long timeout)
      throws ConnectionFailedException, InterruptedException, TimeoutException {
    throw new ConnectionFailedException();
  }

  public byte[] readPiccAtr(byte commandCode, byte maxRetries, int waitTime, long timeout)
      throws ConnectionFailedException, InterruptedException, TimeoutException {
    throw new ConnectionFailedException();
  }

  public byte[] transmitIcc(byte[] command, int responseLength, long timeout)
      throws ConnectionFailedException, InterruptedException, TimeoutException {
    throw new ConnectionFailedException();
  }

  public byte[] transmitPicc(byte[] command, int responseLength, long timeout)
      throws ConnectionFailedException, InterruptedException, TimeoutException {
    throw new ConnectionFailedException();
  }

  public void powerOff(long timeout)
      throws CardNotFoundException, DescriptorValueException,
             AuthenticationFailedException, ConnectionFailedException,
             FrameErrorException, ConnectionLostException,
             ChannelBusyException, TransmissionException,
             ServiceNotStartedException, CardTimeoutException,
             ControlException, GattConnectException, ReaderBusyException,
             NotificationException, DeviceNotReadyException,
             CharacteristicWriteException, InterruptedException,
             TimeoutException {
    throw new ConnectionFailedException();
  }

  public byte[] transmitApdu(int cla, byte[] commandApdu, int responseLength, long timeout)
      throws ConnectionFailedException, FrameErrorException,
             ConnectionLostException, ChannelBusyException,
             TransmissionException, CardTimeoutException, ReaderBusyException,
             DeviceNotReadyException, CharacteristicWriteException,
             InterruptedException, TimeoutException {
    throw new ConnectionFailedException();
  }

  public byte[] transmitControl(byte[] command, int responseLength, long timeout)
      throws ConnectionFailedException, FrameErrorException,
             ConnectionLostException, ChannelBusyException,
             TransmissionException, CardTimeoutException, ErrorCodeException,
             ReaderBusyException, DeviceNotReadyException,
             CharacteristicWriteException, InterruptedException,
             TimeoutException {
    throw new ConnectionFailedException();
  }

  public byte[] powerOn(long timeout)
      throws ConnectionFailedException, FrameErrorException,
             ConnectionLostException, ChannelBusyException,
             TransmissionException, CardTimeoutException,
             CardResetFailedException, CardNotPoweredException,
             ErrorCodeException, ReaderBusyException, DeviceNotReadyException,
             CharacteristicWriteException, InterruptedException,
             TimeoutException {
    throw new ConnectionFailedException();
  }

  @Override
  public void connectTerminal(long timeout) throws ConnectionFailedException {
    throw new ConnectionFailedException();
  }

  @Override
  public byte[] powerOnAtr(long timeout)
      throws ConnectionFailedException, FrameErrorException,
             ConnectionLostException, ChannelBusyException,
             TransmissionException, CardTimeoutException,
             CardResetFailedException, CardNotPoweredException,
             ErrorCodeException, ReaderBusyException, DeviceNotReadyException,
             CharacteristicWriteException, InterruptedException,
             TimeoutException {
    return powerOn(timeout);
  }

  @Override
  public byte[] transmitApduTimeout(byte[] apdu, int responseLength, long timeout)
      throws ConnectionFailedException, FrameErrorException,
             ConnectionLostException, ChannelBusyException,
             TransmissionException, CardTimeoutException, ReaderBusyException,
             DeviceNotReadyException, CharacteristicWriteException,
             InterruptedException, TimeoutException {
    return transmitApdu(0, apdu, responseLength, timeout);
  }

  @Override
  public byte[] transmitControlTimeout(int controlCode, byte[] command, int responseLength,
      long timeout) throws ConnectionFailedException {
    throw new ConnectionFailedException();
  }

  @Override
  public int getActiveProtocol() {
    return protocol.getActiveProtocol();
  }
}

/*
 * Fixed-message CardError: the characteristic refused a chunk.
 */
package com.obvario.smartcardio;

final class DeviceNotReadyException extends CardError {

  private static final long serialVersionUID = 1L;

  public DeviceNotReadyException() {
    super("Cannot set characteristic value");
  }
}

/*
 * Fixed-message CardError: connectGatt gave no GATT.
 */
package com.obvario.smartcardio;

final class GattConnectException extends CardError {

  private static final long serialVersionUID = 1L;

  public GattConnectException() {
    super("Cannot connect to GATT");
  }
}

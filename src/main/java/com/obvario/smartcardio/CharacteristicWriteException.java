/*
 * Fixed-message CardError: the characteristic write was refused.
 */
package com.obvario.smartcardio;

final class CharacteristicWriteException extends CardError {

  private static final long serialVersionUID = 1L;

  public CharacteristicWriteException() {
    super("Cannot write characteristic");
  }
}

/*
 * Fixed-message CardError: the characteristic read was refused.
 */
package com.obvario.smartcardio;

final class CharacteristicReadException extends CardError {

  private static final long serialVersionUID = 1L;

  public CharacteristicReadException() {
    super("Cannot read characteristic");
  }
}

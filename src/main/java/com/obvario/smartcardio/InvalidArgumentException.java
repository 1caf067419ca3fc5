/*
 * Fixed-message CardError: a reader command got a value it does not take.
 */
package com.obvario.smartcardio;

final class InvalidArgumentException extends CardError {

  private static final long serialVersionUID = 1L;

  public InvalidArgumentException() {
    super("Invalid argument");
  }
}

/*
 * A CardError subtype that only passes its caller's message up to CardError.
 */
package com.obvario.smartcardio;

final class ConnectionLostException extends CardError {

  private static final long serialVersionUID = 2618950368287273403L;

  public ConnectionLostException(String message) {
    super(message);
  }
}

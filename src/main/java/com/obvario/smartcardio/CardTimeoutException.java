/*
 * CardError subtype that only forwards a caller-supplied message.
 */
package com.obvario.smartcardio;

final class CardTimeoutException extends CardError {

  private static final long serialVersionUID = -7736121268091136489L;

  public CardTimeoutException(String message) {
    super(message);
  }
}

/*
 * CardError subtype carrying only the message given by its caller.
 */
package com.obvario.smartcardio;

final class CardNotPoweredException extends CardError {

  private static final long serialVersionUID = 7088046930293976254L;

  public CardNotPoweredException(String message) {
    super(message);
  }
}

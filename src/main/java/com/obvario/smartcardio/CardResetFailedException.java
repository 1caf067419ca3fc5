/*
 * A CardError subtype with one fixed message and no other state.
 */
package com.obvario.smartcardio;

final class CardResetFailedException extends CardError {

  private static final long serialVersionUID = -1260293674306275261L;

  public CardResetFailedException() {
    super("Card is not responding to a reset");
  }
}

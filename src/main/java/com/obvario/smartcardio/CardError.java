/*
 * Checked base of the terminal's own errors. Each subclass gives a fixed or caller-built message;
 * the public javax.smartcardio methods wrap these in CardException.
 */
package com.obvario.smartcardio;

class CardError extends Exception {

  private static final long serialVersionUID = 1L;

  public CardError(String message) {
    super(message);
  }
}

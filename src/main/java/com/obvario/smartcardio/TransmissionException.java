/*
 * A CardError subtype carrying only the message its caller supplies.
 */
package com.obvario.smartcardio;

final class TransmissionException extends CardError {

  private static final long serialVersionUID = 2657789991495597398L;

  public TransmissionException(String message) {
    super(message);
  }
}

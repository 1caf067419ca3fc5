/*
 * CardError with a message; both sessions' selectProtocol throw it on a protocol mismatch.
 */
package com.obvario.smartcardio;

final class ProtocolMismatchException extends CardError {

  private static final long serialVersionUID = 30782411016618325L;

  public ProtocolMismatchException(String message) {
    super(message);
  }
}

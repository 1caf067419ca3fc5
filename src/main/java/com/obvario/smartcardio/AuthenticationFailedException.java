/*
 * Fixed-message CardError: the descriptor write was refused.
 */
package com.obvario.smartcardio;

final class AuthenticationFailedException extends CardError {

  private static final long serialVersionUID = 1L;

  public AuthenticationFailedException() {
    super("Cannot write descriptor");
  }
}

/*
 * Fixed-message CardError: no GATT link is up.
 */
package com.obvario.smartcardio;

final class ConnectionFailedException extends CardError {

  private static final long serialVersionUID = 1L;

  public ConnectionFailedException() {
    super("Terminal is not connected");
  }
}

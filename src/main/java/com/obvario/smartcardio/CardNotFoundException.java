/*
 * Fixed-message CardError: the characteristic has no client configuration descriptor.
 */
package com.obvario.smartcardio;

final class CardNotFoundException extends CardError {

  private static final long serialVersionUID = 1L;

  public CardNotFoundException() {
    super("Descriptor not found");
  }
}

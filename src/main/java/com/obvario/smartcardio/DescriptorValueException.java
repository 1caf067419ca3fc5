/*
 * Fixed-message CardError: the descriptor refused its new value.
 */
package com.obvario.smartcardio;

final class DescriptorValueException extends CardError {

  private static final long serialVersionUID = 1L;

  public DescriptorValueException() {
    super("Cannot set descriptor value");
  }
}

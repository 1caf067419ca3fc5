/*
 * Fixed-message CardError: the reader refused a control command.
 */
package com.obvario.smartcardio;

final class ControlException extends CardError {

  private static final long serialVersionUID = 1L;

  public ControlException() {
    super("Control command failed");
  }
}

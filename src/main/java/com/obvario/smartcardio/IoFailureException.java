/*
 * Fixed-message CardError: the reader reported an input/output error.
 */
package com.obvario.smartcardio;

final class IoFailureException extends CardError {

  private static final long serialVersionUID = 1L;

  public IoFailureException() {
    super("I/O failure");
  }
}

/*
 * Fixed-message CardError: the reader is still working on an earlier command.
 */
package com.obvario.smartcardio;

final class ReaderBusyException extends CardError {

  private static final long serialVersionUID = 1L;

  public ReaderBusyException() {
    super("Reader is busy");
  }
}

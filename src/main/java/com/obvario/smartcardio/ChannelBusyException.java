/*
 * Adds nothing to CardError beyond forwarding a caller-supplied message.
 */
package com.obvario.smartcardio;

final class ChannelBusyException extends CardError {

  private static final long serialVersionUID = 1373118759904134358L;

  public ChannelBusyException(String message) {
    super(message);
  }
}

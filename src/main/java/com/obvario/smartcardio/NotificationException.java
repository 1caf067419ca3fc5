/*
 * Fixed-message CardError: the local notification switch was refused.
 */
package com.obvario.smartcardio;

final class NotificationException extends CardError {

  private static final long serialVersionUID = 1L;

  public NotificationException() {
    super("Cannot set characteristic notification");
  }
}

/*
 * A CardError whose message MessageFormat.concat builds from an "Error " prefix and the integer
 * code.
 */
package com.obvario.smartcardio;

import app.format.MessageFormat;

final class ErrorCodeException extends CardError {

  private static final long serialVersionUID = -2923639302029276733L;

  public ErrorCodeException(int errorCode) {
    super(MessageFormat.concat("Error ", errorCode));
  }
}

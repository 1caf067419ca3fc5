/*
 * A CardError subtype whose constructor always supplies the same fixed message.
 */
package com.obvario.smartcardio;

final class ServiceNotStartedException extends CardError {

  private static final long serialVersionUID = -3059515943017581236L;

  public ServiceNotStartedException() {
    super("Service discovery not started");
  }
}

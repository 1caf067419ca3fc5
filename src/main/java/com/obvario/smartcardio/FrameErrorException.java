/*
 * CardError for a GATT operation that completed with a nonzero status, e.g.
 * "writeCharacteristic failed: 133".
 */
package com.obvario.smartcardio;

final class FrameErrorException extends CardError {

  private static final long serialVersionUID = 1L;

  public FrameErrorException(String operation, int status) {
    super(operation + " failed: " + status);
  }
}

/*
 * One frame queued by BluetoothCardTerminal.enqueueReceived until receive takes it.
 */
package com.obvario.smartcardio;

final class ReceivedData {
  private byte[] data;

  public final byte[] getData() { return data; }

  public final void setData(byte[] data) { this.data = data; }
}

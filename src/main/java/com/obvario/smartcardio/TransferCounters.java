/*
 * Tracks a transmit length and a receive length as plain ints; nothing validates or bounds them,
 * and reset() zeroes both.
 */
package com.obvario.smartcardio;

final class TransferCounters {
  private int txLength;
  private int rxLength;

  public final int getTxLength() { return txLength; }


  public final int getRxLength() { return rxLength; }


  public final void setTxLength(int txLength) { this.txLength = txLength; }


  public final void setRxLength(int rxLength) { this.rxLength = rxLength; }


  public TransferCounters() {}


  public final void reset() { txLength = rxLength = 0; }
}

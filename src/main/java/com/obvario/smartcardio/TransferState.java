/*
 * Plain mutable holder of int transfer settings, with no range checks or synchronization; reset()
 * zeroes every field at once. IccSession.selectProtocol reads its mode, offset and retries, and
 * clears mode so that a failed parameter apply gets at most one power-on retry.
 */
package com.obvario.smartcardio;

final class TransferState {
  private int mode;
  private int retries;
  private int offset;
  private int limit;
  private int timeout;
  private int pending;

  /**
   * No lower bound here: repeated calls can drive offset and retries below zero.
   */
  public final void decrementOffset() { offset--; }


  public final void decrementRetries() { retries--; }


  public final int getLimit() { return limit; }


  public final int getTimeout() { return timeout; }


  public final int getOffset() { return offset; }


  public final int getRetries() { return retries; }


  public final void setLimit(int limit) { this.limit = limit; }


  public final void setTimeout(int timeout) { this.timeout = timeout; }


  public final void setOffset(int offset) { this.offset = offset; }


  public final void setRetries(int retries) { this.retries = retries; }


  public final void setPending(int pending) { this.pending = pending; }


  public final void setMode(int mode) { this.mode = mode; }


  public TransferState() {}


  public final int getMode() { return mode; }


  public final void reset() {
    mode = retries = offset = limit = timeout = pending = 0;
  }
}

/*
 * Holds five int settings with plain accessors and no validation. The sessions seed it in their
 * constructors; count serves as the terminal's protocol bit mask, and start becomes 6 once a
 * protocol is selected, which IccSession.powerOn reads.
 */
package com.obvario.smartcardio;

final class ScanWindow {

  private int start;

  private int end;

  private int step;

  private int limit;

  private int count;

  public final int getStart() { return start; }

  public final int getEnd() { return end; }

  public final int getStep() { return step; }

  public final int getLimit() { return limit; }

  public final int getCount() { return count; }

  public final void setStart(int start) { this.start = start; }

  public final void setEnd(int end) { this.end = end; }

  public final void setStep(int step) { this.step = step; }

  public final void setLimit(int limit) { this.limit = limit; }

  public final void setCount(int count) { this.count = count; }

  public ScanWindow() {}
}

/*
 * Holds five int settings with plain accessors and no validation. The sessions seed it in their
 * constructors; protocols serves as the terminal's protocol bit mask, and cardState becomes 6 once a
 * protocol is selected, which IccSession.powerOn reads.
 */
package com.obvario.smartcardio;

final class SlotState {

  private int cardState;

  private int end;

  private int step;

  private int limit;

  private int protocols;

  public final int getCardState() { return cardState; }

  public final int getEnd() { return end; }

  public final int getStep() { return step; }

  public final int getLimit() { return limit; }

  public final int getProtocols() { return protocols; }

  public final void setCardState(int cardState) { this.cardState = cardState; }

  public final void setEnd(int end) { this.end = end; }

  public final void setStep(int step) { this.step = step; }

  public final void setLimit(int limit) { this.limit = limit; }

  public final void setProtocols(int protocols) { this.protocols = protocols; }

  public SlotState() {}
}

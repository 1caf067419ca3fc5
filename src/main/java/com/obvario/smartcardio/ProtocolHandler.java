/*
 * ATR and protocol context of a terminal slot. setAtr and parseAtr take the card's answer to reset
 * and derive the protocols it offers (bit 1 T=0, bit 2 T=1, from the TD bytes; T=0 when there are
 * none, and only TA2's protocol when the card is in specific mode). negotiate moves a present card
 * to the negotiable state 5 of the shared SlotState; the terminal's selectProtocol then picks
 * the active protocol and marks the slot specific (6).
 */
package com.obvario.smartcardio;

final class ProtocolHandler {
  private final SlotState state;
  private byte[] atr;
  private int activeProtocol;
  private int supportedProtocols;
  private TransferState parameters = new TransferState();

  public ProtocolHandler(SlotState state) {
    this.state = state;
  }

  public final int getActiveProtocol() { return activeProtocol; }

  public final void setProtocol(int protocol) { this.activeProtocol = protocol; }

  public final int getSupportedProtocols() { return supportedProtocols; }

  public final void setSupportedProtocols(int protocols) { this.supportedProtocols = protocols; }

  public final TransferState getParameters() { return parameters; }

  public final void setOffset(int offset) { parameters.setOffset(offset); }

  public final void setRetries(int retries) { parameters.setRetries(retries); }

  public final void setAtr(byte[] atr) { this.atr = atr; }

  /**
   * Forgets the ATR, the protocols and the transfer parameters, as a new power-on starts over.
   */
  public final void clear() {
    atr = null;
    activeProtocol = 0;
    supportedProtocols = 0;
    parameters = new TransferState();
  }

  /**
   * Walks T0 and the TDi chain of the ATR. For example 3B 00 offers T=0 only (1), 3B 80 01 offers
   * T=1 only (2), and 3B 80 80 01 00 with TA2 absent offers what TD1 and TD2 name.
   */
  public final void parseAtr() {
    int protocols = 0;
    int specific = -1;
    if (atr != null && atr.length >= 2) {
      int y = (atr[1] >> 4) & 0x0F;
      int pos = 2;
      for (int i = 1; pos <= atr.length; i++) {
        if ((y & 1) != 0) {
          if (i == 2 && pos < atr.length) {
            specific = atr[pos] & 0x0F;
          }
          pos++;
        }
        if ((y & 2) != 0) {
          pos++;
        }
        if ((y & 4) != 0) {
          pos++;
        }
        if ((y & 8) == 0 || pos >= atr.length) {
          break;
        }
        int td = atr[pos++] & 0xFF;
        protocols |= (td & 0x0F) == 0 ? 1 : (td & 0x0F) == 1 ? 2 : 0;
        y = td >> 4;
      }
    }
    if (protocols == 0) {
      protocols = 1;
    }
    if (specific == 0 || specific == 1) {
      protocols = specific == 0 ? 1 : 2;
    }
    supportedProtocols = protocols;
  }

  /**
   * A present card (state 2 to 4) becomes negotiable (5); the protocols come from the ATR.
   */
  public final void negotiate() {
    if (supportedProtocols == 0) {
      parseAtr();
    }
    if (state.getCardState() < 5) {
      state.setCardState(5);
    }
  }
}

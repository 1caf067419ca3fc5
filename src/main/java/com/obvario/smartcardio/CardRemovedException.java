/*
 * Fixed-message CardError; BluetoothCard.recordFailure treats it as the card being removed.
 */
package com.obvario.smartcardio;

final class CardRemovedException extends CardError {

  private static final long serialVersionUID = 6854875365996819546L;

  public CardRemovedException() {
    super("Card is removed");
  }
}

/*
 * Stand-in for the vendor's Bluetooth smart-card entry point (its SDK is not available): one
 * instance per process holding the terminal manager, and the javax.smartcardio terminals over it.
 */
package com.obvario.smartcardio;

import android.content.Context;

import javax.smartcardio.CardTerminals;

public class BluetoothSmartCard {
  private static BluetoothSmartCard instance;
  private final BluetoothTerminalManager manager;

  private BluetoothSmartCard(Context context) {
    manager = new BluetoothTerminalManager(context.getApplicationContext());
  }

  public static synchronized BluetoothSmartCard getInstance(Context context) {
    if (instance == null) {
      instance = new BluetoothSmartCard(context);
    }
    return instance;
  }

  public BluetoothTerminalManager getManager() {
    return manager;
  }

  public CardTerminals getFactory() {
    return new BluetoothCardTerminals(manager);
  }
}

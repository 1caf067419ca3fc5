/*
 * Names of BluetoothCard's states for toString: 1 connected, 2 removed, 3 disconnected.
 */
package com.obvario.smartcardio;

final class CardStateNames {
  public static String nameOf(int state) {
    switch (state) {
      case 1:
        return "connected";
      case 2:
        return "removed";
      case 3:
        return "disconnected";
      default:
        return "unknown (" + state + ")";
    }
  }
}

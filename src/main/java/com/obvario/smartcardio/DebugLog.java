/*
 * Log level read at each GATT step; 0 keeps the terminal quiet.
 */
package com.obvario.smartcardio;

final class DebugLog {
  public static int level = 0;
}

/*
 * Formats bytes as uppercase two-digit hex pairs joined by single spaces, e.g. {0x0A, (byte) 0xFF}
 * gives "0A FF"; an empty array gives an empty string.
 */
package com.obvario.smartcardio;

final class HexUtils {
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  public static String toHexString(byte[] data) {
    StringBuilder sb = new StringBuilder(data.length * 3);
    for (int i = 0; i < data.length; i++) {
      int b = data[i] & 0xFF;
      if (i > 0) {
        sb.append(" ");
      }
      sb.append(HEX_DIGITS[b >>> 4]);
      sb.append(HEX_DIGITS[b & 0xF]);
    }
    return sb.toString();
  }
}

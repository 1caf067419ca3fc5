/*
 * Provides hex text helpers; toHex turns each byte into two uppercase hex digits.
 */
package app.card;

/**
 * Hex conversion helpers.
 */
public abstract class HexUtil {

  public static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();
  public static final char[] DIGITS = "0123456789".toCharArray();

  /**
   * Converts bytes to uppercase hex string.
   */
  public static String toHex(byte[] data) {
    // Writes the high nibble and then the low one, e.g. -1 gives "FF" and 10 gives "0A". Masking
    // with 0xFF before the shift keeps negative bytes in range.
    char[] buffer = new char[data.length * 2];
    for (int currentIndex = 0; currentIndex < data.length; currentIndex++) {
      int currentByte = data[currentIndex];

      int currentIndex2 = currentIndex * 2;
      buffer[currentIndex2] = HEX_UPPER[(currentByte & 0xFF) >>> 4];
      buffer[currentIndex2 + 1] = HEX_UPPER[currentByte & 0x0F];
    }
    return new String(buffer);
  }

  /**
   * Converts bytes to uppercase hex with sep between bytes, e.g. " " gives "0A FF".
   */
  public static String toHex(String sep, byte[] data) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < data.length; i++) {
      text.append(i > 0 ? sep : "").append(toHex(new byte[] {data[i]}));
    }
    return text.toString();
  }


  /**
   * Cuts a notification text to 5120 characters (NotificationCompat.Builder's limit, which the
   * library keeps protected); null stays null. Used by app.core.NotificationAction.
   */
  public static CharSequence normalize(CharSequence text) {
    return text != null && text.length() > 5 * 1024 ? text.subSequence(0, 5 * 1024) : text;
  }
}

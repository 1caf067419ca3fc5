/*
 * Stand-in for the vendor's native reader-serial check (rd.nalib, not available). It would answer
 * whether a reader's serial and challenge prove a licensed reader; this stand-in always refuses
 * (0: no reader variant is recognised), so the reader-identity check stays in force.
 */
package rd.nalib;

public final class SerialCheck {
    public static int compute(String serial, String challenge) {
        return 0;
    }
}

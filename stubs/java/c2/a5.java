/*
 * Stand-in for a library class that can't be identified: only
 * the static call that ReaderController's kind 1 constructor makes; what it did is not known, so it
 * does nothing.
 */
package c2;

public class a5 {
    public static void q() {
    }
}

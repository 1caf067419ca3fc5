/*
 * Stand-in for a library class that can't be identified: the
 * state that ReaderController's kind 1 constructor creates.
 */
package c2;

public class t4 {
}

/*
 * Stand-in for a library class that can't be identified: the
 * owner that ReaderController's kind 1 constructor keeps.
 */
package c2;

public class j_2 {
}

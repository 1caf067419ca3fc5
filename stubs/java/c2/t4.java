/*
 * Stand-in for an R8-renamed library class of the original build that can't be identified: the
 * state that ReaderController's kind 1 constructor creates.
 */
package c2;

public class t4 {
}

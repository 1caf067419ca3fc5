/*
 * Stand-in for an R8-renamed library class of the original build that can't be identified: the
 * owner that ReaderController's kind 1 constructor keeps.
 */
package c2;

public class j_2 {
}

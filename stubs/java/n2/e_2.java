/*
 * Stand-in for a library class that can't be identified: the
 * two values that ReaderController's kind 4 constructor keeps.
 */
package n2;

public class e_2 {
}

/*
 * One of the callback types WrappedState stands in as; nothing in the tree calls a member of it.
 */
package widget;

public interface ListenerHost {
}

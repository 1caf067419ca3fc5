/*
 * What MultiReceiver kind 0 tells of a broadcast: the receiver's owner refreshes its state.
 */
package app.reader.handler;

public interface ConnectionWatcher {
    void refresh();
}

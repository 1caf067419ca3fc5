/*
 * Listener stub for the status-callback interface that only holds the completion source it was
 * built with.
 */
package app.moduleinstall;

public final class StatusCallbackListener extends apiinternal.ListenerStub {
    public final tasks.CompletionSource listener;

    public StatusCallbackListener(tasks.CompletionSource source) {
        super("com.google.android.gms.common.api.internal.IStatusCallback", 0);
        this.listener = source;
    }
}

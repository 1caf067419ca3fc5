/*
 * Listener stub for the status-callback interface that only holds the completion source it was
 * built with.
 */
package app.moduleinstall;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class StatusCallbackListener extends binder.BinderStub {
    public final TaskCompletionSource listener;

    public StatusCallbackListener(TaskCompletionSource source) {
        super("com.google.android.gms.common.api.internal.IStatusCallback", 0);
        this.listener = source;
    }
}

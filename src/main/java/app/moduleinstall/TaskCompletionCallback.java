/*
 * Callback that completes a task with the outcome of a module-install call. It hands the received
 * status and response, unchanged, to AidLookup.completeTask along with the stored completion
 * source.
 */
package app.moduleinstall;

import com.google.android.gms.common.api.Status;

import common.AidLookup;

public final class TaskCompletionCallback extends ModuleInstallCallbackStub {
    public final tasks.CompletionSource taskSource;

    public TaskCompletionCallback(tasks.CompletionSource source) {
        super();
        this.taskSource = source;
    }

    @Override
    public final void onResult(Status status, modules.ModuleResponse moduleResponse) {
        AidLookup.completeTask(status, moduleResponse, this.taskSource);
    }
}

/*
 * Callback that completes a task with the outcome of a module-install call. It hands the received
 * status and response, unchanged, to TaskUtil.setResultOrApiException along with the stored completion
 * source.
 */
package app.moduleinstall;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskCompletionCallback extends ModuleInstallCallbackStub {
    public final TaskCompletionSource taskSource;

    public TaskCompletionCallback(TaskCompletionSource source) {
        super();
        this.taskSource = source;
    }

    @Override
    public final void onResult(Status status, ModuleInstallResponse moduleResponse) {
        TaskUtil.setResultOrApiException(status, moduleResponse, this.taskSource);
    }
}

/*
 * Callback that keeps the latest module response in a shared AtomicReference and completes a task
 * with the status only, passing null in place of the response. Other code holding the same
 * reference, such as WrappedState.toTaskResult, can then turn the stored response into a task
 * result.
 */
package app.moduleinstall;

import app.annotation.HtmlLogger;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.atomic.AtomicReference;

public final class ResultCallback extends ModuleInstallCallbackStub {
    public final TaskCompletionSource listener;
    public final AtomicReference resultRef;

    public ResultCallback(ModuleInstallClient moduleInstallClient, AtomicReference atomicReference, TaskCompletionSource source) {
        super();
        this.resultRef = atomicReference;
        this.listener = source;
    }

    @Override
    public final void onResult(Status status, ModuleInstallResponse moduleResponse) {
        // A null response leaves the previously stored value in place.
        if (moduleResponse != null) {
            this.resultRef.set(moduleResponse);
        }
        TaskUtil.setResultOrApiException(status, null, this.listener);
        if (status.getStatusCode() > 0 || (moduleResponse != null && moduleResponse.areModulesAlreadyInstalled())) {
            HtmlLogger.checkNotNull(null, "Listener must not be null");
            throw null;
        }
    }
}

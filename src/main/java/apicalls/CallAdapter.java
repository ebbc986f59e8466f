/*
 * Chained as a continuation on the Play services AppSet ID task, it hands the caller a replacement
 * task. Depending on the ApiException status code, that is the original task, a lookup in the
 * provider's cache, or a task failed with a readable message.
 */
package apicalls;

import appset.AppSetIdProvider;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Continuation of the AppSet API task. When Play services cannot answer (status 17, or 43001 to
 * 43003) the provider's cache answers; 43000 and 15 become readable errors; all else passes through.
 */
public final class CallAdapter implements Continuation<AppSetIdInfo, Task<AppSetIdInfo>> {
    public final AppSetIdProvider provider;

    public CallAdapter(AppSetIdProvider provider) {
        this.provider = provider;
    }

    @Override
    public Task<AppSetIdInfo> then(Task<AppSetIdInfo> task) {
        // Only a failed task carrying an ApiException has a status to map. Successes,
        // cancellations and other exceptions reach the caller unchanged.
        if (task.isSuccessful() || task.isCanceled() || !(task.getException() instanceof ApiException)) {
            return task;
        }
        int status = ((ApiException) task.getException()).getStatusCode();
        if (status == 17 || status == 43001 || status == 43002 || status == 43003) {
            return provider.cache.getAppSetIdInfo();
        }
        if (status == 43000) {
            return Tasks.forException(new Exception("Failed to get app set ID due to an internal error. Please try again later."));
        }
        if (status == 15) {
            return Tasks.forException(new Exception("The operation to get app set ID timed out. Please try again later."));
        }
        // Any other status keeps the original ApiException, so the caller can still read its code.
        return task;
    }
}

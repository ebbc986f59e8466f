/*
 * Wraps the App Set ID service as a GoogleApi client. getAppSetIdInfo first asks the availability
 * helper to check Google Play services on the device against a fixed number. Only when that check
 * passes does it build a task-based call around AppSetIdCall and submit it as a read. Otherwise it
 * hands back a task that has already failed, so callers always get a Task and handle both outcomes
 * through its listeners.
 */
package appset;

import android.content.Context;

import appset.binder.AppSetServiceClient;

import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class AppSetApiClient extends GoogleApi<Api.ApiOptions.NoOptions> implements AppSetIdClient {
    /**
     * API descriptor that ties the service name to AppSetClientBuilder. The constructor passes it
     * to GoogleApi, so calls sent through doRead are routed to the client that builder makes.
     */
    public static final Api<Api.ApiOptions.NoOptions> appSetApi =
            new Api<>("AppSet.API", new AppSetClientBuilder(), new Api.ClientKey<>());

    public final GoogleApiAvailabilityLight availability;
    public final Context context;

    public AppSetApiClient(Context context, GoogleApiAvailabilityLight availability) {
        super(context, appSetApi, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
        this.context = context;
        this.availability = availability;
    }

    @Override
    public Task getAppSetIdInfo() {
        // Only a result of 0 lets the remote call go ahead; any other result falls through to the
        // failed task below.
        if (availability.isGooglePlayServicesAvailable(context, 212800000) == 0) {
            TaskApiCall.Builder<AppSetServiceClient, AppSetIdInfo> callBuilder;
            callBuilder = TaskApiCall.builder();
            // The call declares the feature it needs, and the call and the feature are passed to
            // the call builder together.
            Feature[] features = {new Feature("app_set_id", 1L)};
            callBuilder.run(new AppSetIdCall());
            // doRead submits the built call on this API's connection and returns the task that
            // completes with the call's result.
            return doRead(callBuilder.setFeatures(features).setAutoResolveMissingFeatures(false).setMethodKey(27601).build());
        }
        // When the check fails, a new task carrying an ApiException with status 17 is
        // returned instead of an exception being thrown.
        ApiException exception;
        exception = new ApiException(new Status(17));
        TaskCompletionSource<AppSetIdInfo> failedTask;
        failedTask = new TaskCompletionSource<>();
        failedTask.setException(exception);
        return failedTask.getTask();
    }
}

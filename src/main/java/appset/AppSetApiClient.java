package appset;

import android.content.Context;

import apicalls.CallAdapter;

import apicommon.ApiSettings;
import apicommon.ApiStatusException;

import appsetfeatures.AppSetFeatures;

import availability.PlayServicesAvailability;

import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api$ApiOptions;
import com.google.android.gms.common.api.Api$ClientKey;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import taskcalls.RemoteTaskCall;

public final class AppSetApiClient extends com.google.android.gms.common.api.b_2 implements AppSetIdClient {
    public static final com.google.android.gms.common.api.a_2 appSetApi =
            new com.google.android.gms.common.api.a_2("AppSet.API", new AppSetClientBuilder(), new Api$ClientKey());

    public final PlayServicesAvailability availability;
    public final Context context;

    public AppSetApiClient(Context context, PlayServicesAvailability availability) {
        super(context, appSetApi, Api$ApiOptions.NO_OPTIONS, ApiSettings.defaults);
        this.context = context;
        this.availability = availability;
    }

    @Override
    public Task getAppSetIdInfo() {
        // Only a zero result from the availability check issues the remote call; any other result
        // skips it.
        if (availability.checkAvailability(context, 212800000) == 0) {
            CallAdapter callBuilder;
            callBuilder = new CallAdapter();
            // The call declares the feature it needs, and the call and the feature are passed to
            // RemoteTaskCall together.
            Feature[] features = {AppSetFeatures.appSetId};
            callBuilder.remoteCall = new AppSetIdCall();
            return b(0, new RemoteTaskCall(callBuilder, features, false, 27601));
        }
        // When the check fails, a new task carrying an ApiStatusException with status 17 is
        // returned instead of an exception being thrown.
        ApiStatusException exception;
        exception = new ApiStatusException(new Status(17));
        com.google.android.gms.tasks.h_2 failedTask;
        failedTask = new com.google.android.gms.tasks.h_2();
        failedTask.e(exception);
        return failedTask;
    }
}

package appset;

import android.content.Context;

import apicalls.CallAdapter;

import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.concurrent.Executor;

public final class AppSetIdProvider implements AppSetIdClient {

    public final AppSetApiClient client;
    public final AppSetIdCache cache;

    /**
     * Constructs an instance of AppSetIdProvider.
     *
     * @param context - An instance of Context from the calling app.
     */
    public AppSetIdProvider(Context context) {
        this.client = new AppSetApiClient(context, GoogleApiAvailabilityLight.getInstance());
        // Locking on the class means every provider shares one cache. The cache is created once,
        // from the application context, so it never keeps the caller's own context.
        synchronized (AppSetIdCache.class) {
            if (AppSetIdCache.instance == null) {
                AppSetIdCache.instance = new AppSetIdCache(context.getApplicationContext());
            }
            this.cache = AppSetIdCache.instance;
        }
    }

    @Override
    public Task getAppSetIdInfo() {
        Task appSetIdInfo = client.getAppSetIdInfo();
        CallAdapter continuation = new CallAdapter(this);
        // Chains the adapter as a continuation of the API task; the returned task completes with it.
        Executor executor = TaskExecutors.MAIN_THREAD;
        return appSetIdInfo.continueWithTask(executor, continuation);
    }
}

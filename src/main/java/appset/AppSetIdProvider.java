package appset;

import android.content.Context;

import apicalls.CallAdapter;

import availability.PlayServicesAvailability;

import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.tasks.Task;

public final class AppSetIdProvider implements AppSetIdClient {

    public final AppSetApiClient client;
    public final AppSetIdCache cache;

    /**
     * Constructs an instance of AppSetIdProvider.
     *
     * @param context - An instance of Context from the calling app.
     */
    public AppSetIdProvider(Context context) {
        this.client = new AppSetApiClient(context, PlayServicesAvailability.instance);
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
        com.google.android.gms.tasks.h_2 sourceTask = (com.google.android.gms.tasks.h_2) appSetIdInfo;
        androidx.work.impl.utils.taskexecutor.b_2 executor = com.google.android.gms.tasks.d_2.a;
        com.google.android.gms.tasks.h_2 resultTask = new com.google.android.gms.tasks.h_2();
        com.google.android.gms.tasks.e_2 completionListener =
                new com.google.android.gms.tasks.e_2(executor, continuation, resultTask, 1);
        sourceTask.b.a(completionListener);
        sourceTask.i();
        return resultTask;
    }
}

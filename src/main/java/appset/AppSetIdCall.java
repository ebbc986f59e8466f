package appset;

import appset.binder.AppSetServiceClient;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

/** The remote AppSet read: asks the connected service for the app set ID. */
final class AppSetIdCall implements RemoteCall<AppSetServiceClient, TaskCompletionSource<AppSetIdInfo>> {
    @Override
    public void accept(AppSetServiceClient client, TaskCompletionSource<AppSetIdInfo> result) {
        client.getAppSetIdInfo(result);
    }
}

// Stand-in (stubs/): the Play services AppSet binder client, which cannot be had here; every read fails with status 17.
package appset.binder;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * STAND-IN for the Play services AppSet binder client (the service's AIDL interface is not
 * published). It names the service but speaks no binder protocol: every read fails with status 17
 * (API_NOT_CONNECTED), so callers fall back to their local app set ID.
 */
public final class AppSetServiceClient extends GmsClient<IInterface> {
    public AppSetServiceClient(Context context, Looper looper, ClientSettings settings, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        super(context, looper, 300, settings, callbacks, listener);
    }

    @Override
    public int getMinApkVersion() {
        return 212800000;
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        return null;
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.gms.appset.internal.IAppSetService";
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.appset.service.START";
    }

    public void getAppSetIdInfo(TaskCompletionSource<AppSetIdInfo> result) {
        result.setException(new ApiException(new Status(17)));
    }
}

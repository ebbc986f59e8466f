/*
 * Lets the Play services connection manager create the AppSet binder client, passing it the
 * context, looper, client settings and both connection callbacks; the API takes no options.
 */
package appset;

import android.content.Context;
import android.os.Looper;

import appset.binder.AppSetServiceClient;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

/** Builds the binder client of the AppSet API for the Play services connection manager. */
final class AppSetClientBuilder extends Api.AbstractClientBuilder<AppSetServiceClient, Api.ApiOptions.NoOptions> {
    @Override
    public AppSetServiceClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
            ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        // Each build call makes a new client, and the options argument is not used.
        return new AppSetServiceClient(context, looper, settings, callbacks, listener);
    }
}

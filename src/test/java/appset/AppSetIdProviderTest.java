/*
 * Checks the provider without Google Play services. The client's task fails, and the provider
 * answers with a locally cached ID: non-null, app-scoped, identical across provider instances and
 * stored in the app_set_id preferences. The await helper drives the main looper until each task
 * completes.
 */
package appset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSetIdProviderTest {
    @Test
    public void withoutPlayServicesTheCacheAnswers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppSetIdProvider provider = new AppSetIdProvider(context);
        // The underlying client's task fails with an ApiException, and the provider still has to
        // answer.
        assertEquals(17, ((ApiException) provider.client.getAppSetIdInfo().getException()).getStatusCode());
        AppSetIdInfo first = await(provider.getAppSetIdInfo());
        // A second provider must read the same ID back rather than create a new one.
        AppSetIdInfo again = await(new AppSetIdProvider(context).getAppSetIdInfo());
        assertNotNull(first.getId());
        assertEquals(AppSetIdInfo.SCOPE_APP, first.getScope());
        assertEquals(first.getId(), again.getId());
        assertEquals(first.getId(), context.getSharedPreferences("app_set_id_storage", 0).getString("app_set_id", null));
    }

    // The continuation runs on the main looper and the cache on its own thread.
    private static AppSetIdInfo await(Task<?> task) throws InterruptedException {
        // Up to 500 rounds of idling and 10 ms sleeps, about five seconds, before getResult is
        // called; a task still unfinished by then makes getResult throw.
        for (int i = 0; i < 500 && !task.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return (AppSetIdInfo) task.getResult();
    }
}

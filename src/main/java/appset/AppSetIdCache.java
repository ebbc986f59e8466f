/*
 * Each getAppSetIdInfo call returns a task at once and completes it later on the executor. The
 * worker reads the stored ID, replaces it if it is missing or expired, and stamps its last-used
 * time.
 */
package appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's own app set ID, shared by every provider: a random UUID kept in SharedPreferences and
 * replaced once it has gone unused for 390 days. Read and written on a single background thread.
 */
public final class AppSetIdCache implements AppSetIdClient {
    public static AppSetIdCache instance;

    /**
     * 390 days in milliseconds is 33,696,000,000, which is beyond the int range, so it is computed
     * as a long.
     */
    private static final long EXPIRY_MS = 390L * 24 * 60 * 60 * 1000;

    public final Context context;
    /**
     * One thread runs the lookups in turn, so two calls on this cache cannot each create and store
     * a different UUID.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AppSetIdCache(Context context) {
        this.context = context;
    }

    @Override
    public Task<AppSetIdInfo> getAppSetIdInfo() {
        TaskCompletionSource<AppSetIdInfo> result = new TaskCompletionSource<>();
        executor.execute(() -> {
            SharedPreferences storage = context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = storage.edit();
            long now = System.currentTimeMillis();
            String id = storage.getString("app_set_id", null);
            // A stored ID with no last-used time reads as 0, so it counts as expired and is
            // replaced too.
            if (id == null || storage.getLong("app_set_id_last_used_time", 0L) + EXPIRY_MS < now) {
                id = UUID.randomUUID().toString();
                editor.putString("app_set_id", id).putLong("app_set_id_creation_time", now);
            }
            // Every call refreshes the last-used time, so expiry counts from the latest use. A
            // failed commit fails the task.
            if (editor.putLong("app_set_id_last_used_time", now).commit()) {
                result.setResult(new AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP));
            } else {
                result.setException(new IllegalStateException("Failed to store the app set ID."));
            }
        });
        return result.getTask();
    }
}

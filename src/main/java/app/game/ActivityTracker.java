package app.game;

import android.os.SystemClock;

/**
 * Remembers when the player last acted (back key); stop() forgets it when the game pauses.
 */
public final class ActivityTracker {
    private static volatile ActivityTracker instance;

    private volatile long lastTouch;

    public static ActivityTracker getInstance() {
        if (instance == null) {
            synchronized (ActivityTracker.class) {
                if (instance == null) {
                    instance = new ActivityTracker();
                }
            }
        }
        return instance;
    }

    public void touch() {
        lastTouch = SystemClock.uptimeMillis();
    }

    public static void stop() {
        synchronized (ActivityTracker.class) {
            instance = null;
        }
    }
}

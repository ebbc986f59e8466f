/*
 * When run, it gives a short 30 ms haptic tick through the activity's Vibrator service.
 */
package app.game;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Vibration for sound effect 3 (a piece picked up), posted on the main looper.
 */
public final class VibrationTask implements Runnable {
    private static final long VIBRATION_MS = 30;

    public final GameController controller;

    public VibrationTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        Context context = controller.activity;
        // With no activity or no vibrator service, the task does nothing and raises no error.
        if (context == null) return;
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) return;
        // VibrationEffect exists from API 26 on; older devices use the plain duration overload
        // instead.
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATION_MS);
        }
    }
}

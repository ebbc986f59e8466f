/*
 * Runs a shutdown that happens only once, started when its sprite is touched. requestExit shows a
 * logo screen through a ScreenTask on the UI thread, and that task runs the lazily created
 * exitTask 500 ms later to call closeActivity. closeActivity saves the game, locks the board,
 * finishes the activity and schedules a second ScreenTask that kills the process half a second
 * later. exitRequested and closing stop requestExit and the closing task from repeating.
 */
package app.input;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import mastermind.board.BoardView;
import rc4812.android.classicmasterthinker.MainActivity;
import sprites.Sprite;

public final class AppExitHandler extends GestureHandler {

    /**
     * Main-thread handler on which the logo task posts exitTask; finishClosing clears every
     * pending callback on it once closing starts.
     */
    public final Handler handler = new Handler(android.os.Looper.getMainLooper());
    public final AtomicBoolean closing = new AtomicBoolean(false);

    public final AtomicBoolean exitRequested = new AtomicBoolean(false);
    public ScreenTask exitTask;
    public MainActivity activity;
    /**
     * Set when finishAffinity failed, so the kill task runs even if the activity still looks
     * alive.
     */
    public boolean exitStarted;

    public AppExitHandler() {
        super(1);
    }

    @Override
    public final void onTouch(Sprite sp, MotionEvent ev) {
        requestExit();
    }

    public final void requestExit() {
        // getAndSet lets only the first call proceed; later touches or calls return at once.
        if (exitRequested.getAndSet(true))
            return;

        try {
            showExitScreen();
        } catch (Exception ex) {
            // If the exit screen cannot be shown, for example with no controller or a finishing
            // activity, closing starts at once without the logo delay.
            closeActivity();
        }
    }

    public final void closeActivity() {
        // Both fields are recomputed on every call, and the kill task scheduled below reads them.
        activity = null;
        exitStarted = false;

        if (controller != null) {
            activity = controller.activity;
            // An activity that is already finishing or destroyed is left alone, so nothing is
            // saved and no kill is scheduled.
            if (activity != null && (activity.isFinishing() || activity.isDestroyed()))
                return;

            try {
                controller.game.saveState();
                BoardView panels = controller.panels;
                panels.setClickable(false);
                panels.exiting = true;
                panels.beginUpdate();
                controller.releaseSounds();
            } catch (Exception ex) {
                // Closing continues even if the state could not be saved.
            }

            try {
                if (activity == null)
                    throw new Exception();
                activity.finishAffinity();
            } catch (Exception ex) {
                // Forces the delayed kill below regardless of the activity's state.
                exitStarted = true;
                controller.pause(true);
            }
        }

        try {
            // Unless finishAffinity failed, the kill is scheduled only for a live activity; with
            // no controller the activity stays null, so nothing is scheduled.
            if (!exitStarted) {
                if (activity == null || activity.isDestroyed())
                    return;
            }

            // Task id 2 runs killProcessIfNeeded after 500 ms, which rechecks exitStarted and the
            // activity before killing.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new ScreenTask(this, 2), 500);
        } catch (Throwable postFailed) {
            try {
                // If posting fails, the same 500 ms wait and kill happen on the current thread.
                SystemClock.sleep(500);
                killProcess();
            } catch (Throwable ignored) {
                // Nothing left to do.
            }
        }
    }

    public static void killProcess() {
        try {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        } catch (Throwable th) {
            // Fall through to System.exit.
        }

        try {
            // Reached only if the process survived killing its own pid.
            System.exit(10);
        } catch (Throwable th) {
            // Nothing left to do.
        }
    }

    public final void showExitScreen() throws Exception {
        if ((controller == null || (this.activity = controller.activity) == null) ||
                this.activity.isFinishing())
            throw new Exception("showExitScreenAndClose: gameDirector or activity is null or finishing");
        // Created once and reused, so a repeated call posts the same closing task.
        if (exitTask == null)
            exitTask = new ScreenTask(this, 0);
        // The logo is added on the UI thread, and that task then posts exitTask after 500 ms.
        this.activity.runOnUiThread(new ScreenTask(this, 1));
    }
}

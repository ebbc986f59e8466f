/*
 * Runs one of three steps of the shutdown that AppExitHandler drives, chosen by taskId. Step 0
 * closes the activity once, and step 1 shows the logo screen and schedules step 0. Any other id
 * kills the process, unless the activity is already gone or finishing and finishAffinity did not
 * fail. Every step reads fields shared on the owner, so the owner's controller and activity must
 * be set before step 1 runs.
 */
package app.input;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

import app.game.GameController;

public final class ScreenTask implements Runnable {

    public final AppExitHandler owner;
    public final int taskId;

    public ScreenTask(AppExitHandler owner, int taskId) {
        this.taskId = taskId;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                finishClosing();
                return;

            case 1:
                showLogoScreen();
                return;

            default:
                killProcessIfNeeded();
        }
    }

    private void finishClosing() {
        AppExitHandler exitHandler = this.owner;
        // compareAndSet lets only the first run close, and the removal then drops any other
        // pending posts on the owner's handler.
        if (exitHandler.closing.compareAndSet(false, true)) {
            exitHandler.closeActivity();
            exitHandler.handler.removeCallbacksAndMessages(null);
        }
    }

    private void showLogoScreen() {
        AppExitHandler exitHandler = this.owner;
        GameController controller = exitHandler.controller;
        Activity activity = exitHandler.activity;
        try {
            // Pins the orientation to the current landscape or portrait, allowing only sensor
            // flips within it.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                exitHandler.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else
                exitHandler.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } catch (Exception ex) {
            // Keeping the current orientation is acceptable.
        }
        try {
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Without a content view there is nowhere to draw the logo, so closing starts at once.
            if (content == null) {
                exitHandler.closeActivity();
                return;
            }
            AppCompatImageView logoView = controller.createLogoView();
            controller.ensureLoader();
            logoView.setBackgroundResource(controller.loader.getBackgroundResource());
            // The logo view may already have a parent, so it is detached first, since addView
            // rejects a child that already has one.
            ViewParent parent = logoView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(logoView);
            }
            content.addView(logoView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            logoView.bringToFront();
            // exitTask is step 0, created in showExitScreen before this task is posted.
            exitHandler.handler.postDelayed(exitHandler.exitTask, 500);
        } catch (Exception ex) {
            exitHandler.closeActivity();
        }
    }

    private void killProcessIfNeeded() {
        AppExitHandler exitHandler = this.owner;
        if (!exitHandler.exitStarted) {
            Activity activity = exitHandler.activity;
            // A null, finishing or destroyed activity needs no kill unless exitStarted was set
            // after finishAffinity failed.
            if (activity == null || activity.isFinishing() || exitHandler.activity.isDestroyed())
                return;
        }
        AppExitHandler.killProcess();
    }
}

package app.input;

import android.view.MotionEvent;

import app.game.GameController;

import sprites.Sprite;

/**
 * Base of the touch gesture handlers: TouchHandler feeds a gesture's events to onTouch.
 */
public abstract class GestureHandler {
    public final GameController controller;

    /**
     * kind: every handler passes 1.
     */
    public GestureHandler(int kind) {
        controller = GameController.getInstance();
    }

    public abstract void onTouch(Sprite sp, MotionEvent ev);
}

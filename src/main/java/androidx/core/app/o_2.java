package androidx.core.app;

import android.view.MotionEvent;

import app.game.GameController;

import sprites.Sprite;

/**
 * Base of the touch gesture handlers: TouchHandler feeds a gesture's events to d.
 */
public abstract class o_2 {
    // The GameController; users cast it.
    public final Object a;

    /**
     * kind: every handler passes 1.
     */
    public o_2(int kind) {
        a = GameController.getInstance();
    }

    public abstract void d(Sprite sp, MotionEvent ev);
}

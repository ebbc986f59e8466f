package input;

import android.view.MotionEvent;

import androidx.core.app.o_2;

import app.game.GameController;

import mastermind.board.BoardView;

import sprites.Sprite;

/**
 * Touch handler for the stars panel (group 102): a tap or a left swipe closes it.
 */
public final class GestureTouchHandler extends o_2 {

    public final BoardView boardView;
    public float downX;
    public boolean swipeStarted;
    public boolean swipeDetected;

    public GestureTouchHandler() {
        super(1);
        this.boardView = ((GameController) a).panels;
    }

    @Override
    public final void d(Sprite sp, MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                swipeStarted = false;
                swipeDetected = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                // Measured from the first move, with the games menu's threshold.
                if (!swipeStarted) {
                    downX = x;
                    swipeStarted = true;
                    break;
                }
                swipeDetected = (downX - x) > 20f * ((GameController) a).getMinDimension();
                break;

            case MotionEvent.ACTION_UP:
                if (swipeDetected || !swipeStarted) {
                    boardView.isStarsShown();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (swipeDetected) {
                    boardView.isStarsShown();
                }
                break;
        }
    }
}

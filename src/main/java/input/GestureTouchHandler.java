/*
 * Closes the stars panel from one touch gesture. A down clears both flags, the first move records
 * the start x, and each later move sets swipeDetected from how far left the finger now is. On up
 * the panel closes after a swipe or a tap with no move; on cancel or outside it closes only after
 * a swipe.
 */
package input;

import android.view.MotionEvent;

import app.input.GestureHandler;

import mastermind.board.BoardView;

import sprites.Sprite;

/**
 * Touch handler for the stars panel (group 102): a tap or a left swipe closes it.
 */
public final class GestureTouchHandler extends GestureHandler {

    public final BoardView boardView;
    public float downX;
    public boolean swipeStarted;
    public boolean swipeDetected;

    public GestureTouchHandler() {
        super(1);
        this.boardView = controller.panels;
    }

    @Override
    public final void onTouch(Sprite sp, MotionEvent ev) {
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
                // Recomputed on every move, so dragging back right clears the swipe; rightward
                // travel never counts.
                swipeDetected = (downX - x) > 20f * controller.getMinDimension();
                break;

            case MotionEvent.ACTION_UP:
                // A drag that moved but never passed the threshold leaves the panel open.
                if (swipeDetected || !swipeStarted) {
                    boardView.closeStars();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (swipeDetected) {
                    boardView.closeStars();
                }
                break;
        }
    }
}

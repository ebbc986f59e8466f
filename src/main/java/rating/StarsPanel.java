package rating;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import mastermind.board.BoardView;

import rc4812.android.classicmasterthinker.R;

import ui.menu.SlidingPanel;

/**
 * The stars panel over the settings menu, opened by button 95: it slides in from under the board
 * and shows the stars image; a tap or a left swipe (input.GestureTouchHandler) closes it.
 */
public final class StarsPanel extends SlidingPanel {

    public volatile Bitmap image;

    /**
     * bounds is the settings panel's {left, top, right, bottom}.
     */
    public StarsPanel(float[] bounds, BoardView board) {
        super(bounds, board, 102);
        float size = Math.min(getWidth(), getHeight()) * 0.5f;
        image = game.pegBitmaps.decodeScaled(size, size, R.drawable.image_stars_on);
    }

    @Override
    protected void onClosed() {
        board.clearStars();
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas == null) return;
        float x = getX(), y = getY();
        canvas.drawRect(x, y, x + getWidth(), y + getHeight(), backgroundPaint);
        Bitmap stars = image;
        if (stars != null && !stars.isRecycled()) {
            canvas.drawBitmap(stars, x + (getWidth() - stars.getWidth()) / 2f, y + (getHeight() - stars.getHeight()) / 2f, null);
        }
    }

    @Override
    public final void release() {
        synchronized (this) {
            super.release();
            Bitmap stars = image;
            image = null;
            if (stars != null) game.pegBitmaps.recycleBitmap(stars);
        }
    }
}

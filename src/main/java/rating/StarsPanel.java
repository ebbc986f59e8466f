package rating;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameController;

import mastermind.board.BoardView;

import rc4812.android.classicmasterthinker.R;

import sprites.Sprite;

/**
 * The stars panel over the settings menu, opened by button 95: it slides in from under the board
 * and shows the stars image; a tap or a left swipe (input.GestureTouchHandler) closes it.
 */
public final class StarsPanel extends Sprite {

    public final GameController game;
    public final BoardView board;
    public volatile boolean shown;
    public volatile boolean animating;
    // Slide speed in pixels per millisecond: negative slides in, positive back out.
    public volatile float velocity;
    public final float step;
    // The panel sits offset pixels from its start, just right of the menu (0 to -width).
    public volatile float offset;
    public volatile Bitmap image;
    public final Paint backgroundPaint;

    /**
     * bounds is the settings panel's {left, top, right, bottom}.
     */
    public StarsPanel(float[] bounds, BoardView board) {
        super(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        id = 102;
        parentId = 102;
        touchable = false;
        this.board = board;
        game = GameController.getInstance();
        step = getWidth() / 300f;
        float size = Math.min(getWidth(), getHeight()) * 0.5f;
        image = game.adManager.decodeScaled(size, size, R.drawable.image_stars_on);
        game.ensureLoader();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(game.loader.getBackgroundColor());
        // Starts hidden under the board, right of the menu.
        setPosition(homeX + getWidth(), homeY);
    }

    /**
     * Starts the slide in.
     */
    public final void open() {
        synchronized (this) {
            if (shown || animating) return;
            velocity = -step;
            animating = true;
            offset = 0;
            touchable = false;
        }
    }

    /**
     * Starts the slide out when the panel is fully shown; otherwise returns false.
     */
    public final boolean close() {
        synchronized (this) {
            if (!shown || animating) return false;
            shown = false;
            touchable = false;
            velocity = step;
            animating = true;
            return true;
        }
    }

    @Override
    public final void update(long ms) {
        super.update(ms);
        if (!animating) return;
        float w = getWidth();
        float o = offset + velocity * ms;
        boolean done = velocity < 0 ? o <= -w : o >= 0;
        if (done) o = velocity < 0 ? -w : 0;
        offset = o;
        setPosition(homeX + w + o, homeY);
        if (!done) return;
        animating = false;
        if (velocity < 0) {
            shown = true;
            touchable = true;
        } else {
            board.clearStars();
        }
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
            if (stars != null) game.adManager.recycleBitmap(stars);
        }
    }
}

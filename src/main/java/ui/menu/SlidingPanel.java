package ui.menu;

import android.graphics.Paint;

import app.game.GameController;

import mastermind.board.BoardView;

import sprites.Sprite;

/**
 * A panel over the settings menu (help, games, stars): it slides in from under the board, right of
 * the menu, and hands back to the board at the end of its slide out.
 */
public abstract class SlidingPanel extends Sprite {

    public final GameController game;
    public final BoardView board;
    public volatile boolean shown;
    public volatile boolean animating;
    // Slide speed in pixels per millisecond: negative slides in, positive back out.
    public volatile float velocity;
    public final float step;
    // The panel sits offset pixels from its start, just right of the menu (0 to -width).
    public volatile float offset;
    public final Paint backgroundPaint;

    /**
     * bounds is the settings panel's {left, top, right, bottom}; id is also the panel's group.
     */
    protected SlidingPanel(float[] bounds, BoardView board, int id) {
        super(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        this.id = id;
        parentId = id;
        touchable = false;
        this.board = board;
        game = GameController.getInstance();
        step = getWidth() / 300f;
        game.ensureLoader();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(game.loader.getBackgroundColor());
        // Starts hidden under the board, right of the menu.
        setPosition(homeX + getWidth(), homeY);
    }

    /**
     * The panel's origin: touch handlers subtract it to hit-test the buttons, which are not children.
     */
    public final float getOffsetX() {
        return getX();
    }

    public final float getOffsetY() {
        return getY();
    }

    public final void refreshScroll() {
        dirty = true;
    }

    /**
     * The board's hand-back at the end of the slide out (clearAyuda, clearGames, clearStars).
     */
    protected abstract void onClosed();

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
    public void update(long ms) {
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
            onClosed();
        }
    }
}

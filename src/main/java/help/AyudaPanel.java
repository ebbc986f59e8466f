package help;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameController;

import mastermind.board.BoardView;

import rc4812.android.classicmasterthinker.R;

import sprites.Sprite;

import widget.IconSprite;

/**
 * The help text over the settings menu. It slides in from under the board, scrolls by dragging
 * (BoardTouchHandler) and closes with either back button (96). Its buttons are drawn and hit-tested
 * here, in coordinates local to the panel, so touches reach the panel itself.
 */
public final class AyudaPanel extends Sprite {

    public final GameController game;
    public final BoardView board;
    public volatile boolean shown;
    public volatile boolean animating;
    // Slide speed in pixels per millisecond: negative slides in, positive back out.
    public volatile float velocity;
    public final float step;
    // The panel sits offset pixels from its start, just right of the menu (0 to -width).
    public volatile float offset;
    public final IconSprite primaryButton;
    public final IconSprite secondaryButton;
    public final Content content;
    // 0 down to viewHeight() - content.contentHeight.
    public volatile float scrollOffset;
    public int soundId;
    // Milliseconds since the last scroll sound started.
    public volatile long lastTick = 340L;
    public final float barHeight;
    public final Paint backgroundPaint;

    /**
     * The rendered text and its height, never less than the view.
     */
    public static final class Content {
        public volatile Bitmap bitmap;
        public float contentHeight;
    }

    /**
     * bounds is the settings panel's {left, top, right, bottom}; helpBitmap may be null.
     */
    public AyudaPanel(float[] bounds, BoardView board, Bitmap helpBitmap) {
        super(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        id = 100;
        parentId = 100;
        touchable = false;
        this.board = board;
        game = GameController.getInstance();
        step = getWidth() / 300f;
        float size = Math.min(getWidth(), getHeight()) * 0.12f;
        float pad = size * 0.25f;
        barHeight = size + 2 * pad;
        primaryButton = new IconSprite(pad, pad, size, size,
                game.adManager.createButtonStates(R.drawable.image_exit_on, size, R.drawable.image_exit_push));
        primaryButton.id = 96;
        secondaryButton = new IconSprite(pad, getHeight() - barHeight + pad, size, size,
                game.adManager.createButtonStates(R.drawable.image_exit_on, size, R.drawable.image_exit_push));
        secondaryButton.id = 96;
        content = new Content();
        content.bitmap = helpBitmap;
        content.contentHeight = Math.max(viewHeight(), helpBitmap != null ? helpBitmap.getHeight() : 0);
        game.ensureLoader();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(game.loader.getBackgroundColor());
        // Starts hidden under the board, right of the menu.
        setPosition(homeX + getWidth(), homeY);
    }

    public final float getOffsetX() {
        return getX();
    }

    public final float getOffsetY() {
        return getY();
    }

    /**
     * The height of the text area between the two button bars.
     */
    public final float viewHeight() {
        return getHeight() - 2 * barHeight;
    }

    public final void refreshScroll() {
        dirty = true;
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
        lastTick += ms;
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
            board.clearAyuda();
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas == null) return;
        float x = getX(), y = getY();
        canvas.drawRect(x, y, x + getWidth(), y + getHeight(), backgroundPaint);
        Bitmap text = content.bitmap;
        if (text != null && !text.isRecycled()) {
            canvas.save();
            canvas.clipRect(x, y + barHeight, x + getWidth(), y + barHeight + viewHeight());
            canvas.drawBitmap(text, x, y + barHeight + scrollOffset, null);
            canvas.restore();
        }
        canvas.save();
        canvas.translate(x, y);
        primaryButton.draw(canvas);
        secondaryButton.draw(canvas);
        canvas.restore();
    }

    @Override
    public final void release() {
        synchronized (this) {
            super.release();
            primaryButton.release();
            secondaryButton.release();
            Bitmap text = content.bitmap;
            content.bitmap = null;
            if (text != null) game.adManager.recycleBitmap(text);
        }
    }
}

package help;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import mastermind.board.BoardView;

import rc4812.android.classicmasterthinker.R;

import ui.menu.SlidingPanel;

import widget.IconSprite;

/**
 * The help text over the settings menu. It slides in from under the board, scrolls by dragging
 * (BoardTouchHandler) and closes with either back button (96). Its buttons are not children: they
 * sit in coordinates local to the panel, where BoardTouchHandler hit-tests them.
 */
public final class AyudaPanel extends SlidingPanel {

    public final IconSprite primaryButton;
    public final IconSprite secondaryButton;
    public final Content content;
    // 0 down to viewHeight() - content.contentHeight.
    public volatile float scrollOffset;
    public int soundId;
    // Milliseconds since the last scroll sound started.
    public volatile long lastTick = 340L;
    public final float barHeight;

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
        super(bounds, board, 100);
        float size = Math.min(getWidth(), getHeight()) * 0.12f;
        float pad = size * 0.25f;
        barHeight = size + 2 * pad;
        primaryButton = new IconSprite(pad, pad, size, size,
                game.pegBitmaps.createButtonStates(R.drawable.image_exit_on, size, R.drawable.image_exit_push));
        primaryButton.id = 96;
        secondaryButton = new IconSprite(pad, getHeight() - barHeight + pad, size, size,
                game.pegBitmaps.createButtonStates(R.drawable.image_exit_on, size, R.drawable.image_exit_push));
        secondaryButton.id = 96;
        content = new Content();
        content.bitmap = helpBitmap;
        content.contentHeight = Math.max(viewHeight(), helpBitmap != null ? helpBitmap.getHeight() : 0);
    }

    /**
     * The height of the text area between the two button bars.
     */
    public final float viewHeight() {
        return getHeight() - 2 * barHeight;
    }

    @Override
    protected void onClosed() {
        board.clearAyuda();
    }

    @Override
    public final void update(long ms) {
        super.update(ms);
        lastTick += ms;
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
            if (text != null) game.pegBitmaps.recycleBitmap(text);
        }
    }
}

package savedgames;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import app.pegs.Frame;

import mastermind.board.BoardView;

import rc4812.android.classicmasterthinker.R;

import ui.menu.MenuItem;
import ui.menu.SlidingPanel;

import widget.IconSprite;

/**
 * The maker's other games, over the settings menu: a back button (96), the Google Play badge and
 * one entry per game (121 to 128 and 130), which StoreLinkHandler opens in the store. The button
 * and entries are not children: they sit in coordinates local to the panel, where StoreLinkHandler
 * hit-tests them.
 */
public final class GamesPanel extends SlidingPanel {

    // Entry codes in StoreLinkHandler's order, with names taken from their package names.
    private static final int[] CODES = {121, 122, 123, 124, 125, 126, 127, 130, 128};
    private static final String[] NAMES = {"Sudoku", "Bubble Lines", "Rubik 2D", "Solitario", "Minesweeper",
            "Classic Sudoku", "Senku", "Classic MasterThinker", "Logic Thinker Code"};

    public final IconSprite backButton;
    public final List<MenuItem> menuItems = new ArrayList<>();
    public final Frame badge;

    /**
     * bounds is the settings panel's {left, top, right, bottom}.
     */
    public GamesPanel(float[] bounds, BoardView board) {
        super(bounds, board, 120);
        float size = Math.min(getWidth(), getHeight()) * 0.12f;
        float pad = size * 0.25f;
        float barHeight = size + 2 * pad;
        backButton = new IconSprite(pad, pad, size, size,
                game.pegBitmaps.createButtonStates(R.drawable.image_exit_on, size, R.drawable.image_exit_push));
        backButton.id = 96;
        // The badge keeps its 646 x 250 proportions and fills the bar's height.
        badge = game.pegBitmaps.buildFrameFromSpec(game.pegBitmaps.playBadgeSpec, size * 646f / 250f, size);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(game.loader.theme.get().textColor);
        float rowHeight = (getHeight() - barHeight) / CODES.length;
        text.setTextSize(rowHeight * 0.4f);
        for (int i = 0; i < CODES.length; i++) {
            menuItems.add(new MenuItem(pad, barHeight + i * rowHeight, getWidth() - 2 * pad, rowHeight, null, null,
                    NAMES[i], text, CODES[i]));
        }
    }

    @Override
    protected void onClosed() {
        board.clearGames();
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas == null) return;
        float x = getX(), y = getY();
        canvas.drawRect(x, y, x + getWidth(), y + getHeight(), backgroundPaint);
        canvas.save();
        canvas.translate(x, y);
        backButton.draw(canvas);
        Bitmap image = badge.bitmap;
        if (image != null && !image.isRecycled()) {
            canvas.drawBitmap(image, getWidth() - backButton.getX() - image.getWidth(), backButton.getY(), null);
        }
        for (MenuItem item : menuItems) item.draw(canvas);
        canvas.restore();
    }

    @Override
    public final void release() {
        synchronized (this) {
            super.release();
            backButton.release();
            Bitmap image = badge.bitmap;
            badge.bitmap = null;
            if (image != null) game.pegBitmaps.recycleBitmap(image);
        }
    }
}

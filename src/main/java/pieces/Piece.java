package pieces;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.game.GameController;

import pegrows.PegRowSprite;

import sprites.Sprite;

/**
 * One hole of a row: its column in the row, drawn with the bitmap the game gives for the row's
 * group. Its own id is 36 and its group the row's tag.
 */
public final class Piece extends Sprite {
    public final GameController game;
    // The row group; its index is the row (the palette index for candidates).
    public final PegRowSprite cell;
    // The column in the row.
    public final int index;
    // A copy dragged off a past row.
    public volatile boolean ghost;

    public Piece(float x, float y, float width, float height, int index, PegRowSprite cell) {
        super(x, y, width, height);
        this.id = 36;
        this.parentId = cell.id;
        this.index = index;
        this.cell = cell;
        this.game = GameController.getInstance();
    }

    /**
     * A piece's place is its hole: a point is tested against the home position, so a piece
     * being dragged still reads as a tap when released over its hole.
     */
    @Override
    public final boolean contains(float x, float y) {
        return x >= homeX && x <= homeX + getWidth() && y >= homeY && y <= homeY + getHeight();
    }

    /**
     * A locked piece takes no touches; its row gets them instead.
     */
    public final void setLocked(boolean b) {
        touchable = !b;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas == null) return;
        // Can be null: an empty hole shows the row bitmap beneath.
        Bitmap bmp = game.getTileBitmap(cell.index, index, parentId, highlighted);
        if (bmp == null) return;
        synchronized (bmp) {
            if (bmp.isRecycled()) return;
            canvas.drawBitmap(bmp, getX() + (getWidth() - bmp.getWidth()) / 2f,
                    getY() + (getHeight() - bmp.getHeight()) / 2f, null);
        }
    }
}

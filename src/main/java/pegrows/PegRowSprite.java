package pegrows;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.pegs.PegSpec;

import pieces.Piece;

import sprites.Sprite;

/**
 * A row of pieces laid out by a PegSpec: the spec bitmap with one Piece on each hole. Its own id
 * and its group are the tag, which the pieces take as their group.
 */
public final class PegRowSprite extends Sprite {
    public final PegSpec spec;
    // The row the pieces read (the palette index for candidates).
    public volatile int index;
    public final Piece[] tiles;

    public PegRowSprite(float x, float y, PegSpec spec, int index, int tag) {
        super(x, y, spec.width, spec.height);
        this.id = tag;
        this.parentId = tag;
        this.spec = spec;
        this.index = index;
        this.tiles = new Piece[spec.pegCount];
        float size = spec.pegSize;
        for (int i = 0; i < tiles.length; i++) {
            // Each piece is pegSize square, centred on its hole.
            float[] hole = spec.position(i);
            tiles[i] = new Piece(x + hole[0] - size / 2f, y + hole[1] - size / 2f, size, size, i, this);
            addChild(tiles[i]);
        }
    }

    /**
     * The piece whose hole holds the point, or null (a dragged piece is still found at its hole).
     */
    public final Piece pieceAt(float x, float y) {
        for (Piece p : tiles) {
            if (p.contains(x, y)) return p;
        }
        return null;
    }

    /**
     * Like pieceAt on x alone, for a point already known to lie in the row.
     */
    public final Piece pieceAtX(float x) {
        for (Piece p : tiles) {
            if (x >= p.homeX && x <= p.homeX + p.getWidth()) return p;
        }
        return null;
    }

    /**
     * Puts every piece back on its hole, unselected.
     */
    public final void reset() {
        for (Piece p : tiles) {
            p.resetPosition();
            p.setHighlighted(false);
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas == null) return;
        Bitmap bmp = spec.bitmap;
        if (bmp == null) return;
        synchronized (bmp) {
            if (!bmp.isRecycled()) canvas.drawBitmap(bmp, getX(), getY(), null);
        }
    }
}

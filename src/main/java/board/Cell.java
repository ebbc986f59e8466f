package board;

import pegrows.PegRowSprite;

import sprites.Sprite;

/**
 * One panel row: its bounds and its row of pieces, plus, on board rows, the OK button's slot and
 * the left edge of the pieces.
 */
public class Cell extends Sprite {
    public volatile PegRowSprite pieces;
    // Bounds for the OK button of this row (board rows only).
    public volatile Sprite okSlot;
    // Left edge of the piece row, the x other panels align their rows to.
    public volatile float[] xPositions;

    /**
     * pieces may be null and be set later with setPieces.
     */
    public Cell(float x, float y, float width, float height, PegRowSprite pieces) {
        super(x, y, width, height);
        setPieces(pieces);
    }

    /**
     * The row becomes this sprite's child in place of the previous one and gives xPositions[0].
     */
    public final void setPieces(PegRowSprite row) {
        PegRowSprite old = pieces;
        if (old != null) children.remove(old);
        pieces = row;
        if (row != null) {
            xPositions = new float[]{row.getX()};
            addChild(row);
        }
    }
}

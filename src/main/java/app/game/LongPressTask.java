package app.game;

import pieces.Piece;

/**
 * The long-press task: marks the press as fired, so the tap and drag paths skip it, and picks the
 * held piece's value as the selection, as a tap picks a candidate. An empty hole picks nothing.
 */
public final class LongPressTask implements Runnable {
    public final TouchHandler handler;
    public final Piece piece;

    /**
     * which and flag (15, false) only name this task.
     */
    public LongPressTask(TouchHandler handler, Piece piece, int which, boolean flag) {
        this.handler = handler;
        this.piece = piece;
    }

    @Override
    public final void run() {
        handler.longPressFired.set(true);
        GameController game = handler.game;
        if (game.getCellValue(piece.cell.index, piece.index, piece.parentId) == 0) return;
        game.clearSelection();
        game.selectedTile.set(piece);
        piece.setHighlighted(true);
        game.playSound(3);
    }
}

package grid;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.game.GameController;
import app.mastermind.MastermindGame;
import app.pegs.PegBitmaps;
import app.pegs.PegSpec;

import board.Cell;

import pegrows.PegRowSprite;

import pieces.Piece;

import sprites.Sprite;

/**
 * The guess rows, row 0 at the bottom: one Cell per row holding its holes (group 22). The row
 * being played is marked behind its holes.
 */
public final class TableroPanel extends Sprite {
	public final GameController game;
	public final Cell[] rows;
	// Shared by every row; PegBitmaps keeps it as currentSpec.
	public final PegSpec spec;
	public final Paint markPaint;

	public TableroPanel(float margin, float[] rect) {
		super(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
		id = 22;
		parentId = 22;
		game = GameController.getInstance();
		final MastermindGame g = game.game;
		final PegBitmaps pb = game.pegBitmaps;
		final int count = g.getMaxRows();
		final float band = getHeight() / count;
		final var layout = switch (g.codeLength) {
			case 3 -> pb.h3Layout;
			case 4 -> pb.h4Layout;
			case 5 -> pb.h5Layout;
			default -> pb.h6Layout;
		};
		spec = pb.obtainSpec(getWidth(), band - margin * 0.5f, layout);
		pb.currentSpec = spec;
		pb.rebuildCaches();
		pb.rebuildCodeImage();

		rows = new Cell[count];
		for (int i = 0; i < count; i++) {
			final float top = getY() + (count - 1 - i) * band;
			final Cell cell = new Cell(getX(), top, getWidth(), band, null);
			addChild(cell);
			cell.id = 22;
			// Holes sit at the left edge, so the OK button slides out left of the row.
			final PegRowSprite holes = new PegRowSprite(getX(), top + (band - spec.height) / 2f, spec, i, 22);
			cell.setPieces(holes);
			cell.okSlot = holes;
			cell.active = i <= g.currentRow;
			for (Piece p : holes.tiles) p.setLocked(i > g.currentRow);
			rows[i] = cell;
		}

		markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markPaint.setStyle(Paint.Style.FILL);
		markPaint.setColor(0x40000000);
	}

	/**
	 * Rows up to r take pieces and row r is brought back to its holes.
	 */
	public final void selectRow(int r) {
		for (int i = 0; i < rows.length; i++) rows[i].active = i <= r;
		updateRow(r);
	}

	/**
	 * Puts the pieces of row r back on their holes, unselected.
	 */
	public final void updateRow(int r) {
		if (r < 0 || r >= rows.length) return;
		rows[r].pieces.reset();
		dirty = true;
	}

	/**
	 * The hole of the row under the point, or null when the point is off that row.
	 */
	public final Piece findPiece(float x, float y, int row) {
		if (row < 0 || row >= rows.length) return null;
		final Cell cell = rows[row];
		return cell.contains(x, y) ? cell.pieces.pieceAtX(x) : null;
	}

	@Override
	public final void release() {
		game.pegBitmaps.recycleSpec(spec);
	}

	@Override
	public final void draw(Canvas canvas) {
		if (canvas == null) return;
		final MastermindGame g = game.game;
		final int r = g.currentRow;
		// No mark once the round is decided or while the code is being set.
		if (g.isRowEvaluated() || g.isSettingCode() || r < 0 || r >= rows.length) return;
		final PegRowSprite holes = rows[r].pieces;
		final float pad = holes.getHeight() * 0.08f;
		canvas.drawRoundRect(new RectF(holes.getX() - pad, holes.getY() - pad,
				holes.getX() + holes.getWidth() + pad, holes.getY() + holes.getHeight() + pad),
				pad * 2f, pad * 2f, markPaint);
	}
}

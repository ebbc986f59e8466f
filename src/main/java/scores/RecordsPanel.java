package scores;

import app.game.GameController;
import app.mastermind.MastermindGame;
import app.pegs.PegBitmaps;
import app.pegs.PegSpec;

import board.Cell;

import pegrows.PegRowSprite;

import rc4812.android.classicmasterthinker.R;

import sprites.Sprite;

/**
 * The best row for the current mode and options, row 1 at the bottom. The panel is group 55 (a
 * swipe opens the settings); its rows and their markers are group 57. Only the record row shows
 * its marker, which can be dragged off the row to delete the record.
 */
public final class RecordsPanel extends Sprite {
	public final GameController game;
	public final Cell[] rows;

	public RecordsPanel(float margin, float[] rect) {
		super(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
		id = 55;
		parentId = 55;
		game = GameController.getInstance();
		final MastermindGame g = game.game;
		final PegBitmaps pb = game.pegBitmaps;
		final int count = g.getMaxRows();
		final float band = getHeight() / count;
		final PegSpec spec = pb.obtainSpec(getWidth(), Math.min(band, getWidth()), pb.h1Layout);
		// Only the marker is drawn, not the hole under it.
		pb.recycleSpec(spec);
		pb.recycleBitmap(pb.thirdSlot);
		pb.thirdSlot = pb.decodeScaled(spec.pegSize, spec.pegSize, R.drawable.image_stars_on);

		rows = new Cell[count];
		final float left = getX() + (getWidth() - spec.width) / 2f;
		for (int i = 0; i < count; i++) {
			final float top = getY() + (count - 1 - i) * band;
			final Cell cell = new Cell(getX(), top, getWidth(), band, null);
			addChild(cell);
			cell.id = 57;
			cell.parentId = 57;
			cell.setPieces(new PegRowSprite(left, top + (band - spec.height) / 2f, spec, i, 57));
			cell.active = i == g.bestRow && g.currentRow == 0;
			rows[i] = cell;
		}
	}

	@Override
	public final void release() {
		final PegBitmaps pb = game.pegBitmaps;
		pb.recycleBitmap(pb.thirdSlot);
	}
}

package pegrows;

import java.util.List;

import app.game.GameController;
import app.pegs.PegBitmaps;
import app.pegs.PegSpec;

import board.Cell;

import sprites.Sprite;

/**
 * The candidate pegs of the current palette (group 50), one Cell per colour, top to bottom. A tap
 * selects one, a drag drops it on the board or the code panel.
 */
public final class PegsPanel extends Sprite {
	public final GameController game;
	public final Cell[] rows;
	// Shared by every candidate; PegBitmaps keeps it as lastSpec.
	public final PegSpec spec;

	public PegsPanel(float[] rect) {
		super(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
		id = 50;
		parentId = 50;
		game = GameController.getInstance();
		final PegBitmaps pb = game.pegBitmaps;
		final float margin = game.panels.getPlantilla().margin;
		final List<?> palette = game.game.candidatePool;
		final int count = palette == null ? 0 : palette.size();
		final float band = count == 0 ? getHeight() : Math.min(getHeight() / count, getWidth());
		spec = pb.obtainSpec(getWidth(), band - margin * 0.5f, pb.h1Layout);
		pb.lastSpec = spec;
		pb.rebuildCaches();

		rows = new Cell[count];
		final float left = getX() + (getWidth() - spec.width) / 2f;
		// The column of candidates is centred in the panel.
		final float first = getY() + (getHeight() - band * count) / 2f;
		for (int i = 0; i < count; i++) {
			final float top = first + i * band;
			final Cell cell = new Cell(getX(), top, getWidth(), band, null);
			addChild(cell);
			cell.id = 50;
			cell.setPieces(new PegRowSprite(left, top + (band - spec.height) / 2f, spec, i, 50));
			rows[i] = cell;
		}
	}

	@Override
	public final void release() {
		game.pegBitmaps.recycleSpec(spec);
	}
}

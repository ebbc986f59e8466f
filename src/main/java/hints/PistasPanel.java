package hints;

import app.game.GameController;
import app.mastermind.MastermindGame;
import app.pegs.PegBitmaps;
import app.pegs.PegSpec;

import board.Cell;

import pegrows.PegRowSprite;

import rc4812.android.classicmasterthinker.R;

import sprites.Sprite;

/**
 * The hint pegs of each guess row (group 30, values 12 white and 13 black), row 0 at the bottom.
 * It takes no touches.
 */
public final class PistasPanel extends Sprite {
	public final GameController game;
	public final Cell[] rows;
	// Shared by every row; PegBitmaps keeps it as previousSpec.
	public final PegSpec spec;

	public PistasPanel(float margin, float[] rect) {
		super(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
		id = 30;
		parentId = 30;
		touchable = false;
		game = GameController.getInstance();
		final MastermindGame g = game.game;
		final PegBitmaps pb = game.pegBitmaps;
		final int count = g.getMaxRows();
		final float band = getHeight() / count;
		// There is no 5-hole hint layout; five hints use the 6-hole one.
		final var layout = switch (g.codeLength) {
			case 3 -> pb.h3TracksLayout;
			case 4 -> pb.h4TracksLayout;
			default -> pb.h6TracksLayout;
		};
		spec = pb.obtainSpec(getWidth(), band - margin * 0.5f, layout);
		pb.previousSpec = spec;
		// The white and black hint pegs that getCachedBitmap serves for 12 and 13.
		pb.recycleBitmap(pb.firstSlot);
		pb.recycleBitmap(pb.secondSlot);
		pb.firstSlot = pb.decodeScaled(spec.pegSize, spec.pegSize, R.drawable.peg_blanco);
		pb.secondSlot = pb.decodeScaled(spec.pegSize, spec.pegSize, R.drawable.peg_negro);

		rows = new Cell[count];
		final float left = getX() + (getWidth() - spec.width) / 2f;
		for (int i = 0; i < count; i++) {
			final float top = getY() + (count - 1 - i) * band;
			final Cell cell = new Cell(getX(), top, getWidth(), band, null);
			addChild(cell);
			cell.id = 30;
			cell.setPieces(new PegRowSprite(left, top + (band - spec.height) / 2f, spec, i, 30));
			rows[i] = cell;
		}
	}

	@Override
	public final void release() {
		final PegBitmaps pb = game.pegBitmaps;
		pb.recycleSpec(spec);
		pb.recycleBitmap(pb.firstSlot);
		pb.recycleBitmap(pb.secondSlot);
	}
}

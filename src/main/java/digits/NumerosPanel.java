package digits;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.game.GameController;
import app.mastermind.MastermindGame;

import sprites.Sprite;

import widget.LabelFormatter;

/**
 * The row numbers, row 1 at the bottom. The current row is drawn bold and marked, except while
 * the code is being set. It takes no touches.
 */
public final class NumerosPanel extends Sprite {
	public final GameController game;
	public final LabelFormatter[] labels;
	public final Paint textPaint;
	public final Paint markPaint;

	public NumerosPanel(float margin, float[] rect) {
		super(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
		id = 56;
		parentId = 56;
		touchable = false;
		game = GameController.getInstance();
		final MastermindGame g = game.game;
		final int count = g.getMaxRows();
		final float band = getHeight() / count;
		game.ensureLoader();
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(game.loader.theme.get().textColor);
		textPaint.setDither(true);
		// Text size 0: each label fits the text to its box.
		textPaint.setTextSize(0f);
		markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markPaint.setStyle(Paint.Style.FILL);
		markPaint.setColor(0x40000000);

		labels = new LabelFormatter[count];
		final float boxHeight = Math.min(band, getWidth()) * 0.6f;
		for (int i = 0; i < count; i++) {
			final float top = getY() + (count - 1 - i) * band + (band - boxHeight) / 2f;
			final LabelFormatter label = new LabelFormatter(getX(), top, getWidth(), boxHeight, textPaint, 1);
			label.setText(GameController.numberToText(i + 1));
			addChild(label);
			label.touchable = false;
			label.setHighlighted(i == g.currentRow && !g.isSettingCode());
			labels[i] = label;
		}
	}

	/**
	 * Marks or unmarks the number of row r.
	 */
	public final void setHighlighted(int r, boolean on) {
		if (r >= 0 && r < labels.length) labels[r].setHighlighted(on);
	}

	@Override
	public final void draw(Canvas canvas) {
		if (canvas == null) return;
		final MastermindGame g = game.game;
		final int r = g.currentRow;
		// No mark while the code is being set.
		if (g.isSettingCode() || r < 0 || r >= labels.length) return;
		final LabelFormatter label = labels[r];
		final float pad = getWidth() * 0.1f;
		canvas.drawRoundRect(new RectF(getX() + pad, label.getY(), getX() + getWidth() - pad,
				label.getY() + label.getHeight()), pad, pad, markPaint);
	}
}

package game.screen;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameController;
import app.mastermind.MastermindGame;
import app.pegs.PegBitmaps;
import app.pegs.PegSpec;

import mastermind.board.BoardView;

import pegrows.PegRowSprite;

import rc4812.android.classicmasterthinker.R;

import sprites.Sprite;

import widget.IconSprite;
import widget.LabelFormatter;

/**
 * The title panel (group 40): the title and buttons 90 menu, 91 new game, 97 show code and 98
 * hide code on the left, the secret-code slots over the board column, and button 99 (check the
 * code, two players only) on the right. The shield (BoardView.codeCover) covers the slots; while
 * it rests on them this panel draws it.
 */
public final class CodigoPanel extends Sprite {
	public final BoardView board;
	public final GameController game;
	// PegBitmaps keeps it as pendingSpec.
	public final PegSpec spec;
	// The code slots.
	public final PegRowSprite pieces;
	public final LabelFormatter titleLabel;
	public final Paint textPaint;
	public final IconSprite[] buttons;
	public volatile IconSprite okButton;
	// state.ready: the code can be edited now.
	public final EditorState state = new EditorState();
	// True while the shield rests on the code and this panel draws it.
	public volatile boolean coverShown;
	public final float okX, okY, okSize;

	public CodigoPanel(float[] rect, BoardView board) {
		super(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
		id = 40;
		parentId = 40;
		this.board = board;
		game = GameController.getInstance();
		final MastermindGame g = game.game;
		final PegBitmaps pb = game.pegBitmaps;
		final float margin = board.getPlantilla().margin;
		final float[] column = board.getPlantilla().getRectRecord3();
		final float height = getHeight();

		// Title over the buttons, left of the code.
		final float leftWidth = column[0] - margin - getX();
		game.ensureLoader();
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(game.loader.theme.get().textColor);
		textPaint.setDither(true);
		textPaint.setTextSize(0f);
		titleLabel = new LabelFormatter(getX(), getY(), leftWidth, height * 0.4f, textPaint, 1);
		addChild(titleLabel);
		titleLabel.touchable = false;

		final int[][] images = {
				{90, R.drawable.image_help_on, R.drawable.image_help_push},
				{91, R.drawable.image_new_on, R.drawable.image_new_push},
				{97, R.drawable.image_codigo_on, R.drawable.image_codigo_off},
				{98, R.drawable.image_codigo_off, R.drawable.image_codigo_on}};
		final float cell = leftWidth / images.length;
		final float size = Math.min(cell, height * 0.6f);
		buttons = new IconSprite[images.length];
		for (int i = 0; i < images.length; i++) {
			final IconSprite button = new IconSprite(getX() + i * cell + (cell - size) / 2f, getY() + height * 0.4f,
					size, size, pb.createButtonStates(images[i][1], size * 0.9f, images[i][2]));
			addChild(button);
			button.id = images[i][0];
			buttons[i] = button;
		}

		// The code slots sit over the board column, lined up with the rows and the same size, so
		// the code pegs match theirs.
		final PegSpec rowSpec = board.getPanelTablero().spec;
		spec = pb.obtainSpec(rowSpec.width, Math.min(rowSpec.height, height * 0.8f), rowSpec.layout);
		pb.pendingSpec = spec;
		pieces = new PegRowSprite(column[0], getY() + (height - spec.height) / 2f, spec, 0, 40);
		addChild(pieces);
		state.ready = g.isSettingCode();

		// Button 99 goes right of the code.
		final float right = column[2] + margin;
		okSize = Math.min(getX() + getWidth() - right, height * 0.6f);
		okX = right + (getX() + getWidth() - right - okSize) / 2f;
		okY = getY() + (height - okSize) / 2f;

		if (board.codeCover != null) board.codeCover.release();
		board.codeCover = new ShieldRow(column[0], getY(), column[2] - column[0], height, board,
				pb.buildFrameFromSpec(pb.escudoSpec, column[2] - column[0], height));
		coverShown = true;
	}

	/** Whether the code can be edited now. */
	public static final class EditorState {
		public volatile boolean ready;
	}

	/**
	 * Builds button 99 with the given on and pushed images, where the panel is now (it may be slid
	 * aside), shown only while the code can be edited.
	 */
	public final IconSprite createButton(int on, int push) {
		final IconSprite button = new IconSprite(okX + getX() - homeX, okY + getY() - homeY, okSize, okSize,
				game.pegBitmaps.createButtonStates(on, okSize * 0.9f, push));
		addChild(button);
		button.id = 99;
		button.setHiding(!state.ready);
		return button;
	}

	/**
	 * Takes a button made by createButton off the code panel and frees it.
	 */
	public static void removeButton(IconSprite button) {
		if (button == null) return;
		GameController.getInstance().panels.getPanelCodigo().children.remove(button);
		button.release();
	}

	public final void setLabel(String title) {
		titleLabel.setText(title);
	}

	/** Puts the slots back in place after a settings change that keeps the panel. */
	public final void reload() {
		pieces.reset();
		refreshLayout();
	}

	public final void applyColors() {
		game.ensureLoader();
		textPaint.setColor(game.loader.theme.get().textColor);
		titleLabel.setText(titleLabel.text);
	}

	/**
	 * Ends code editing, and hides button 99; the slots then show the hidden-code image
	 * (GC.updateTitle moves the shield).
	 */
	public final void hideCode() {
		state.ready = false;
		if (okButton != null) okButton.setHiding(true);
		refreshLayout();
	}

	/** Empties the slots; they can be edited while the code is being set. */
	public final void clear() {
		state.ready = game.game.isSettingCode();
		pieces.reset();
	}

	/** While the code is being set, button 99 shows and the shield lifts off the slots. */
	public final void refresh() {
		state.ready = game.game.isSettingCode();
		pieces.active = true;
		if (okButton != null) okButton.setHiding(!state.ready);
		if (state.ready && board.codeCover != null) board.codeCover.reveal();
		refreshLayout();
	}

	/**
	 * Puts the slots back in place and covers the code again unless it is revealed, the round is
	 * decided or the code is being set.
	 */
	public final void reset() {
		pieces.reset();
		final MastermindGame g = game.game;
		final ShieldRow cover = board.codeCover;
		if (cover != null && !g.busy && !g.isRowEvaluated() && !g.isSettingCode()) cover.conceal();
	}

	public final void onShieldShown(boolean shown) {
		coverShown = shown;
	}

	public final void onShieldHidden() {
		coverShown = false;
	}

	@Override
	public final void render(Canvas canvas) {
		super.render(canvas);
		final ShieldRow cover = board.codeCover;
		if (canvas == null || hidden || !coverShown || cover == null) return;
		// The shield follows this panel when the board slides.
		canvas.save();
		canvas.translate(getX() - homeX, getY() - homeY);
		cover.draw(canvas);
		canvas.restore();
	}

	@Override
	public final void release() {
		for (IconSprite button : buttons) button.release();
		if (okButton != null) okButton.release();
		game.pegBitmaps.recycleSpec(spec);
	}
}

package mastermind.board;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameController;

import util.Geometry;

import sprites.Sprite;

import rc4812.android.classicmasterthinker.R;

/**
 * Background sprite that computes the layout rects other panels are built from. Each rect is left,
 * top, right, bottom, relative to this panel's origin.
 */
public final class TemplatePanel extends Sprite {
	// ── Rect fields ───────────────────────────────────────────────────────
	public volatile float[] rectTitle;
	public volatile float[] rectRow;
	public volatile float[] rectLower;
	public volatile float[] rectMiddle;
	public volatile float[] rectRecord1;
	public volatile float[] rectRecord2;
	public volatile float[] rectRecord3;

	/**
	 * The separator is 90% of the width and three row heights tall, the same height as rectRow. If
	 * decoding yields null, a blank bitmap of that size is tinted instead. Any exception leaves
	 * the previous bitmap in place.
	 */
	public final void reloadSeparator() {
		float sepHeight = rowHeight * 3f;
		try {
			float sepWidth = getWidth() * 0.90f;
			var pegBitmaps = game.pegBitmaps;
			Bitmap raw = pegBitmaps.decodeScaled(sepWidth, sepHeight, R.drawable.separador);

			if (raw == null) {
				var helper = pegBitmaps.bitmapHelper;
				synchronized (helper) {
					raw = helper.createBitmap((int) sepWidth, (int) sepHeight);
				}
			}
			separatorBitmap = (raw == null) ? null
					: pegBitmaps.tintBitmap(raw);
		} catch (Exception ignored) {}
	}

	public volatile Bitmap   separatorBitmap;
	// ── Pixel-space sizing ───────────────────────────────────────────────
	public volatile float margin;
	public volatile float  rowHeight;
	public volatile float[] bitmapOffset;
	// ── Shadow ───────────────────────────────────────────────────────────
	public volatile Bitmap shadowBitmap;
	// ── Owner references ─────────────────────────────────────────────────
	public final GameController              game;
	public final Paint             paint;

		// ── Convenience getters ───────────────────────────────────────────────
	public final float[] getRectTitle() {
		return new float[]{
				rectTitle[0]+0, rectTitle[1]+0,
				rectTitle[2]+0, rectTitle[3]+0};
	}
	public final float[] getRectLower() {
		return new float[]{
				rectLower[0]+0, rectLower[1]+0,
				rectLower[2]+0, rectLower[3]+0};
	}
	public final float[] getRectMiddle() {
		return new float[]{
				rectMiddle[0]+0, rectMiddle[1]+0,
				rectMiddle[2]+0, rectMiddle[3]+0};
	}
	public final float[] getRectRecord1() {
		return new float[]{
				rectRecord1[0]+0, rectRecord1[1]+0,
				rectRecord1[2]+0, rectRecord1[3]+0};
	}
	public final float[] getRectRecord2() {
		return new float[]{
				rectRecord2[0]+0, rectRecord2[1]+0,
				rectRecord2[2]+0, rectRecord2[3]+0};
	}
	public final float[] getRectRecord3() {
		return new float[]{
				rectRecord3[0]+0, rectRecord3[1]+0,
				rectRecord3[2]+0, rectRecord3[3]+0};
	}
	//--------------------------------------------------
	// Scales a value given on a 7100-unit-wide design to this panel's width, truncated to 2 d.p.
	public final float toUnits(float designUnits) {
		// For example, at width 1000, toUnits(60) = 8.4507, truncated to 8.45; at width 1420 it is
		// exactly 12.
		return (int) (getWidth() * (
				designUnits / 7100f) * 100) / 100f;
	}
	//--------------------------------------------------
	public TemplatePanel(float viewportW, float viewportH) {
		super(0, 0, viewportW, viewportH);

		touchable = false;
		drawOrder = 21;
		touchOrder = 21;

		game = GameController.getInstance();

		// margin, and so rowHeight, must be set before reloadSeparator, which sizes the bitmap
		// from rowHeight; game is needed there too.
		margin    = toUnits(60);
		rowHeight = margin;

		reloadSeparator();

		paint    = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setDither(true);
		game.ensureLoader();
		paint.setColor(game.loader.getBackgroundColor());
	}

	// ── layout ────────────────────────────────────────────────────────────
	public final void layout() {

		synchronized (this){
			margin      = toUnits(60);
			final float rowH       = margin;
			final float middleWidth   = toUnits(423);
			final float lowerWidth  = toUnits(320);
			final int codeLength = game.game.codeLength;
			final float record2Width;
			final float record3Width;
			// Code lengths 3 and 4 narrow both record columns by 63 design units each.
			if (codeLength != 4 && codeLength != 3) {
				record2Width = toUnits(2128);
				record3Width = toUnits(3032);
			} else {
				record2Width = toUnits(2065);
				record3Width = toUnits(2969);
			}

			// rectRecord1 takes whatever width is left, so its right edge lands exactly rowH from
			// the panel's right edge. Outside code lengths 3 and 4 that is about 897 of the 7100
			// units; with those lengths it is about 1023.
			final float record1Width = getWidth()
					- (rowH * 2)
					- (margin * 3)
					- middleWidth
					- record2Width
					- record3Width
					- lowerWidth;

			final float upperStart = rowH * 3;
			final float right = getWidth() - rowH;
			// titleBottom is an absolute y. rectRow spans titleBottom to titleBottom + 3·rowH, the
			// height the separator bitmap is made for. For example, height 900 with rowH 12 gives
			// (900 - 24 - 36) / 9 = 93.33.
			final float titleBottom = (getHeight() - rowH * 2 - upperStart) / 9;

			rectTitle = new float[]{
					rowH,
					rowH,
					right,
					titleBottom
			};

			final float middleTop = upperStart + titleBottom;
			rectRow = new float[]{
					rowH,
					titleBottom,
					right,
					middleTop
			};

			float lineX = lowerWidth + rowH;
			final float middleBot = getHeight() - rowH;
			rectLower = new float[]{
					rowH,
					middleTop,
					lineX,
					middleBot
			};

			rectMiddle = new float[]{
					lineX,
					middleTop,
					middleWidth + lineX,
					middleBot
			};

			lineX = rectMiddle[2] + margin;
			rectRecord2 = new float[]{
					lineX,
					middleTop,
					record2Width + lineX,
					middleBot
			};

			lineX = rectRecord2[2] + margin;
			rectRecord3 = new float[]{
					lineX,
					middleTop,
					record3Width + lineX,
					middleBot
			};

			lineX = rectRecord3[2] + margin;
			rectRecord1 = new float[]{
					lineX,
					middleTop,
					record1Width + lineX,
					middleBot
			};

			// Separator bitmap position: left/top anchor relative to this panel's origin
			if (separatorBitmap != null) {
				float sepLW = rectRow[2] - rectRow[0]; // line width
				float sepLM = rectRow[0] + (sepLW - separatorBitmap.getWidth()) / 2f; // horizontal centering
				float sepTY = rectRow[1]; // line anchor Y (top of the row rect)
				float sepLH = rectRow[3] - rectRow[1]; // line height
				float sepTM = Geometry.center(sepLH, separatorBitmap.getHeight(), 2, sepTY); // vertical centering
				bitmapOffset = new float[]{sepLM, sepTM};
			}
		}
	}

	// ── release ───────────────────────────────────────────────────────────
	public final void releaseShadow() {
		if (shadowBitmap != null) {
			game.pegBitmaps.recycleBitmap(shadowBitmap);
			shadowBitmap = null;
		}
	}
	@Override
	public final void release() {
		// super.release runs first. Both bitmaps are then recycled through pegBitmaps and nulled,
		// so draw skips them.
		super.release();
		if (separatorBitmap != null) {
			game.pegBitmaps.recycleBitmap(separatorBitmap);
			separatorBitmap = null;
		}
		releaseShadow();
	}

	// ── Sprite overrides ──────────────────────────────────────────────────
	@Override
	public final void draw(Canvas canvas) {
		// The background is filled at the current position, so it moves with scaleBy.
		if (canvas == null) return;

		canvas.drawRect(getX(), getY(),
				getWidth() + getX(), getHeight() + getY(), paint);

		// Shadow drawn just left of the panel's left edge. Each field is read once, and each bitmap
		// is checked and drawn under its lock, the one recycleBitmap takes.
		final Bitmap shadowBitmap = this.shadowBitmap;
		if (shadowBitmap != null) {
			synchronized (shadowBitmap) {
				if (!shadowBitmap.isRecycled())
					canvas.drawBitmap(shadowBitmap,
							getX() - shadowBitmap.getWidth(),
							getY(), null);
			}
		}

		final Bitmap separatorBitmap = this.separatorBitmap;
		final float[] bitmapOffset = this.bitmapOffset;
		if (separatorBitmap != null
				&& bitmapOffset != null) {
			// The bitmap is locked while it is drawn.
			synchronized (separatorBitmap) {
				if (separatorBitmap.isRecycled()) return;
				canvas.drawBitmap(separatorBitmap,
						getX() + bitmapOffset[0],
						getY() + bitmapOffset[1],
						null);
			}
		}
	}

	/**
	 * Every color change also re-decodes and re-tints the separator.
	 */
	public final void setPaintColor(int color) {
		synchronized(this){
			if (paint != null) {
				synchronized (paint) {
					paint.setColor(color);
				}
			}
			reloadSeparator();
		}
	}
}

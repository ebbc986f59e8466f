/*
 * Draws a panel that slides over the board's code: a background frame, a shadow label above a
 * title label, a player-count icon and up to three game-option icons. reveal and conceal start a
 * slide that update moves in steps of one thirtieth of the height. The slide moves offsetY between
 * -height and 0, and at its end the board's code panel is told through onShieldHidden or
 * onShieldShown. The flags exiting, entering, animating and finished change under the sprite's own
 * lock, while draw reads the volatile fields without locking. release recycles the frame and icon
 * bitmaps, and draw skips any bitmap that is null or recycled.
 */
package game.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.game.GameController;

import app.pegs.Frame;
import app.pegs.PegBitmaps;

import widget.LabelFormatter;

import mastermind.board.BoardView;

import util.Geometry;

import rc4812.android.classicmasterthinker.R;

import sprites.Sprite;
import sprites.SpriteListener;

public final class ShieldRow extends Sprite {
    /**
     * The accumulated delta must exceed this, not just equal it, before update takes a step.
     */
    private static final long UPDATE_INTERVAL_MS = 9;

    public final BoardView panel;
    public final Frame sourceImage;
    /**
     * Taken from the frame at construction and cleared by release; draw skips it when null or
     * recycled.
     */
    public volatile Bitmap backgroundBitmap;
    public volatile boolean exiting;
    public volatile boolean entering;
    public volatile boolean animating;
    /**
     * True once the shield has fully slid off; reveal then ignores calls, and conceal restarts
     * from -height.
     */
    public volatile boolean finished;
    public final float margin;
    /**
     * Vertical shift applied to everything drawn: 0 while covering, about -height once fully off.
     */
    public volatile float offsetY;
    public volatile Bitmap onePlayerIcon;
    public volatile Bitmap twoPlayersIcon;
    public volatile Bitmap extraColorIcon;
    public volatile Bitmap duplicatedColorsIcon;
    public volatile Bitmap emptyHoleIcon;
    /**
     * Left edge of the player icon, flush with the region's right edge; option icons are laid out
     * leftwards from here.
     */
    public final float iconX;
    public final float topY;
    public final float labelY;
    public final float iconOffsetY;
    public final float iconSize;
    public volatile Paint bitmapPaint;
    /**
     * Delta accumulated since the last step; reset on every step and whenever a slide starts.
     */
    public long elapsed;
    /**
     * Signed shift per step: negative while exiting, positive while entering, set by reveal and
     * conceal.
     */
    public float scrollStep;

    public final LabelFormatter titleLabel;
    public final LabelFormatter shadowLabel;
    public final GameController game = GameController.getInstance();

    public ShieldRow(float x, float y, float width, float height, BoardView panel, Frame sourceImage) {
        super(x, y, width, height);
        PegBitmaps pegBitmaps = game.pegBitmaps;
        this.panel = panel;
        this.sourceImage = sourceImage;
        if (sourceImage != null) {
            this.backgroundBitmap = sourceImage.bitmap;
        }
        touchable = false;
        this.exiting = false;
        this.entering = false;
        this.animating = false;
        this.finished = false;
        // The margin scales with screen density, so a density of 3 gives 7.5.
        float margin = game.viewState.density * 2.5f;
        this.margin = margin;
        this.offsetY = 0.0F;
        this.bitmapPaint = null;
        float innerBottom = height - margin;

        Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTextSize(0.0F);
        titlePaint.setDither(true);
        Typeface titleFont = game.loadTypeface("CabbagetownStoneStd.ttf", true);
        titlePaint.setTypeface(titleFont);
        Typeface fallback = GameController.sansTypeface;
        // When loadTypeface gives back the shared sans fallback, the title becomes a translucent
        // outline with a stroke of at least 1 instead of a solid fill.
        if (titleFont.equals(fallback)) {
            titlePaint.setStyle(Paint.Style.STROKE);
            float stroke = game.getMinDimension();
            stroke = (stroke < 1.0F) ? 1.0F : stroke;
            titlePaint.setStrokeWidth(stroke);
            titlePaint.setAlpha(200);
        } else {
            titlePaint.setStyle(Paint.Style.FILL);
        }

        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setTextSize(0.0F);
        shadowPaint.setDither(true);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setAlpha(200);
        Typeface shadowFont = game.loadTypeface("shadow.otf", true);
        // Likewise, a fallback shadow font is replaced by an italic form of the sans typeface.
        if (shadowFont.equals(fallback)) {
            shadowPaint.setTypeface(Typeface.create(fallback, Typeface.ITALIC));
        } else {
            shadowPaint.setTypeface(shadowFont);
        }

        // Bounds are read as left, top, right, bottom. Without a frame, the region is inset by the
        // margin. For example, height 200 with margin 7.5 gives a height of 185, a title of 101.75
        // and icons of 83.25.
        float[] region = sourceImage != null
                ? sourceImage.bounds
                : new float[]{margin, margin, width - margin, innerBottom};
        float regionHeight = region[3] - region[1];
        float titleHeight = regionHeight * 0.55f;
        float iconSize = regionHeight - titleHeight;
        this.iconSize = iconSize;
        this.topY = region[1];

        // The shadow label takes the top band of the region, one icon size tall, and the title
        // label sits right below it from labelY in the other 55 percent.
        this.shadowLabel = new LabelFormatter(
                region[0],
                topY,
                region[2] - region[0],
                iconSize,
                shadowPaint,
                0
        );
        // Both labels share this sprite's owner and, like the row itself, take no touches.
        shadowLabel.owner = owner;
        shadowLabel.touchable = false;
        labelY = topY + iconSize;
        titleLabel = new LabelFormatter(
                region[0],
                labelY,
                region[2] - region[0],
                titleHeight,
                titlePaint,
                1
        );
        titleLabel.owner = owner;
        titleLabel.touchable = false;
        String text = LabelFormatter.getString(
                R.string.label_masterthinker_escudo,
                game.activity
        );
        titleLabel.setText(text);

        iconX = region[2] - iconSize;
        onePlayerIcon = pegBitmaps.decodeScaled(iconSize, iconSize, R.drawable.icon_1player);
        twoPlayersIcon = pegBitmaps.decodeScaled(iconSize, iconSize, R.drawable.icon_2players);
        // Option icons are 95 percent of the player icon, so an icon size of 83.25 gives about
        // 79.09.
        float extraIconSize = iconSize * 0.95f;
        duplicatedColorsIcon = pegBitmaps.decodeScaled(extraIconSize, extraIconSize, R.drawable.icon_duplicated_colors);
        extraColorIcon = pegBitmaps.decodeScaled(extraIconSize, extraIconSize, R.drawable.icon_extra_color);
        emptyHoleIcon = pegBitmaps.decodeScaled(extraIconSize, extraIconSize, R.drawable.icon_empty_hole);
        iconOffsetY = Geometry.center(iconSize, extraIconSize, 2f, region[1]);
        // The same call runs again after every animation step in update.
        refreshLayout();
    }

    @Override
    public final void update(long delta) {
        synchronized (this) {
            if (animating) {
                elapsed += delta;
                // Any delta above the interval is dropped, not carried over, so there is at most
                // one step per call.
                if (elapsed > UPDATE_INTERVAL_MS) {
                    elapsed = 0L;
                    if (exiting) {
                        // The exit keeps moving while the bottom edge is below 0. With height 300
                        // the step is -10, so after 30 moves offsetY is -300, and the next step
                        // ends the slide.
                        if (offsetY + getHeight() > 0.0f) {
                            offsetY += scrollStep;
                        } else {
                            animating = false;
                            finished = true;
                            exiting = false;
                            // The sprite leaves the board's list and the code panel is told the
                            // shield is gone; finished stays true, so a later reveal does nothing.
                            panel.removeSprite(this);
                            panel.getPanelCodigo().onShieldHidden();
                        }
                    } else if (entering) {
                        // Entering never overshoots: when the next step would reach 0, offsetY is
                        // set to exactly 0. From -300 with step 10 that happens on the thirtieth
                        // step.
                        if (offsetY + scrollStep < 0.0f) {
                            offsetY += scrollStep;
                        } else {
                            offsetY = 0.0f;
                            animating = false;
                            finished = false;
                            entering = false;
                            panel.removeSprite(this);
                            // true reports the cover is back in place, while reveal sends false as
                            // the slide out begins.
                            panel.getPanelCodigo().onShieldShown(true);
                        }
                    }

                    refreshLayout();
                }
            }
        }
    }

    @Override
    public final void release() {
        // The frame's bitmap is recycled under the frame's lock and backgroundBitmap is cleared,
        // so draw stops using it; the icons go through recycleBitmaps.
        synchronized (this) {
            SpriteListener listener = panel;
            if (listener != null) {
                listener.removeSprite(this);
            }
            if (sourceImage != null) {
                synchronized (sourceImage) {
                    Bitmap bitmap = sourceImage.bitmap;
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    backgroundBitmap = null;
                }
            }
            recycleBitmaps();
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas == null) return;
        // Drawn relative to its own position and clipped to it, so it slides out of its area.
        canvas.save();
        canvas.translate(getX(), getY());
        canvas.clipRect(0.0F, 0.0F, getWidth(), getHeight());
        Bitmap background = backgroundBitmap;
        if (background != null && !background.isRecycled()) {
            canvas.drawBitmap(background, 0.0F, offsetY, bitmapPaint);
        }
        Sprite title = titleLabel;
        if (title != null) {
            float offset = offsetY;
            float rowY = labelY;
            // Each label is moved to its fixed row plus offsetY before rendering, so the text
            // slides together with the background.
            title.setPosition(title.getX(), offset + rowY);
            titleLabel.render(canvas);
        }
        Sprite shadow = shadowLabel;
        if (shadow != null) {
            float offset = offsetY;
            float rowY = topY;
            shadow.setPosition(shadow.getX(), offset + rowY);
            shadowLabel.render(canvas);
        }
        // The player icon follows the game's two-player setting on every frame.
        Bitmap bitmap = game.game.isTwoPlayer() ? twoPlayersIcon : onePlayerIcon;
        if (bitmap != null && !bitmap.isRecycled()) {
            float x = iconX;
            float offset = offsetY;
            float iconOffset = iconOffsetY;
            // The player icon is shifted by only half the iconOffsetY used for the option icons.
            canvas.drawBitmap(bitmap, x, offset + iconOffset * 0.5f, null);
        }
        // Option icons are placed right to left, each one iconSize left of the previous; extra
        // color is always the last one, so nextX is not advanced after it.
        // Each icon field is read once, as release may null it meanwhile.
        float nextX = iconX;
        Bitmap emptyHoleIcon = this.emptyHoleIcon;
        if (game.game.allowBlankColor && emptyHoleIcon != null && !emptyHoleIcon.isRecycled()) {
            // With all three options on and iconSize 83.25, the icons sit at iconX minus 83.25,
            // 166.5 and 249.75.
            nextX -= iconSize;
            canvas.drawBitmap(emptyHoleIcon, nextX, offsetY + iconOffsetY, null);
        }
        Bitmap duplicatedColorsIcon = this.duplicatedColorsIcon;
        if (game.game.allowRepeats && duplicatedColorsIcon != null && !duplicatedColorsIcon.isRecycled()) {
            nextX -= iconSize;
            canvas.drawBitmap(duplicatedColorsIcon, nextX, offsetY + iconOffsetY, null);
        }
        Bitmap extraColorIcon = this.extraColorIcon;
        if (game.game.hasExtraColor && extraColorIcon != null && !extraColorIcon.isRecycled()) {
            canvas.drawBitmap(extraColorIcon, nextX - iconSize, offsetY + iconOffsetY, null);
        }
        canvas.restore();
    }

    /**
     * Slides the shield up off the code. Does nothing while it is already off or leaving.
     */
    public final void reveal() {
        synchronized (this) {
            if (exiting || finished) return;
            exiting = true;
            entering = false;
            animating = true;
            elapsed = 0L;
            // A height of 300 gives a step of -10.
            scrollStep = -getHeight() / 30.0F;
            // The code shows under the sliding shield.
            panel.getPanelCodigo().onShieldShown(false);
            // conceal makes the same remove-then-add call with 9, and update removes the sprite
            // again when the slide ends.
            panel.removeSprite(this);
            panel.addSprite(9, this);
        }
    }

    /**
     * Slides the shield down over the code. Does nothing while it covers the code or is coming in.
     */
    public final void conceal() {
        synchronized (this) {
            // Acts only when the shield is off or still leaving, and not when it is already
            // entering. A conceal during an exit reverses from the current offsetY instead of
            // jumping.
            if (entering || !(finished || exiting)) return;
            // Only a completed exit restarts the slide from one full height above.
            if (finished) offsetY = -getHeight();
            entering = true;
            exiting = false;
            finished = false;
            animating = true;
            elapsed = 0L;
            scrollStep = getHeight() / 30.0F;
            panel.removeSprite(this);
            panel.addSprite(9, this);
        }
    }

    /**
     * Recycles each icon under that bitmap's own lock, skipping any already recycled, then sets
     * the field to null. A second call does nothing, since null fields are skipped.
     */
    public final void recycleBitmaps() {
        if (onePlayerIcon != null) {
            synchronized (onePlayerIcon) {
                if (!onePlayerIcon.isRecycled()) {
                    onePlayerIcon.recycle();
                }
            }
            onePlayerIcon = null;
        }
        if (twoPlayersIcon != null) {
            synchronized (twoPlayersIcon) {
                if (!twoPlayersIcon.isRecycled()) {
                    twoPlayersIcon.recycle();
                }
            }
            twoPlayersIcon = null;
        }
        if (emptyHoleIcon != null) {
            synchronized (emptyHoleIcon) {
                if (!emptyHoleIcon.isRecycled()) {
                    emptyHoleIcon.recycle();
                }
            }
            emptyHoleIcon = null;
        }
        if (extraColorIcon != null) {
            synchronized (extraColorIcon) {
                if (!extraColorIcon.isRecycled()) {
                    extraColorIcon.recycle();
                }
            }
            extraColorIcon = null;
        }
        if (duplicatedColorsIcon != null) {
            synchronized (duplicatedColorsIcon) {
                if (!duplicatedColorsIcon.isRecycled()) {
                    duplicatedColorsIcon.recycle();
                }
            }
            duplicatedColorsIcon = null;
        }
    }
}

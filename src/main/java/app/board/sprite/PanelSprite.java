/*
 * Builds one numbered row panel of the board. It has a rounded background bitmap with a shadow
 * behind it, and children for a title peg row, the row number text, a peg label row, an OK button,
 * a code image, and white and black peg rows. The constructor splits the inner area into a top
 * strip of four equal cells (OK, code, white pegs, black pegs) and a lower strip holding the
 * number and the label row. refresh rebuilds the background, peg, OK, code and label bitmaps,
 * swapping new bitmaps into the PegSpec objects the children already hold. release recycles what
 * the panel owns along with the plain peg slots it installs in the shared PegBitmaps.
 */
package app.board.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import app.game.GameController;
import app.pegs.PegBitmaps;
import app.pegs.PegColorIds;
import app.pegs.PegLayout;
import app.pegs.PegSpec;
import app.pegs.ThemeColors;

import sprites.Sprite;

import mastermind.board.BoardView;

import pegrows.PegRowSprite;

import util.Geometry;

import widget.IconSprite;
import widget.LabelFormatter;

import rc4812.android.classicmasterthinker.R;

public final class PanelSprite extends Sprite {
    public final GameController game;
    public final PegBitmaps resources;
    public final IconSprite buttonSprite;
    public final LabelFormatter textSprite;
    public final PegRowSprite labelSprite;
    public final PegSpec pegSkin;
    public final PegRowSprite titleSprite;
    public final ImageSprite codeSprite;
    public final PegRowSprite whitePegSprite;
    public final PegRowSprite blackPegSprite;
    public final PegSpec panelSkin;
    public final float textWidth;
    public final float gap;
    public final float cornerRadius;
    /**
     * How far the larger shadow bitmap extends past the panel on the left and the top; draw
     * subtracts it so the shadow is centered behind the panel.
     */
    public final float[] shadowOffset;
    public final int style;
    public final float bitmapSize;
    /**
     * Null when building it failed; draw then falls back to paint.
     */
    public volatile Bitmap boardBitmap;
    public volatile Bitmap shadowBitmap;
    public Bitmap[] okBitmaps;
    /**
     * The y given at construction; nothing in this class changes it.
     */
    public float restY;
    public Bitmap[] codeBitmaps;
    /**
     * Stays null until updateBoardBitmap fails to make a bitmap, and once created it is kept.
     */
    public volatile Paint paint;

    public PanelSprite(float posY, float width, float height, int index, int style) {
        super(0, posY, width, height);
        this.restY = posY;
        this.style = style;
        this.id = 105;
        this.parentId = 105;
        this.game = GameController.getInstance();
        BoardView board = game.panels;
        this.resources = game.pegBitmaps;
        float padding = board.getPlantilla().margin;
        // A fifth of the height, e.g. 20 for a 100 high panel, used both for the background bitmap
        // and for the fallback rectangle.
        this.cornerRadius = height * 0.2f;
        setTouchable(true);
        // paint is cleared before updateBoardBitmap so the fallback paint is created only if the
        // bitmap cannot be built; updateBoardBitmap also needs cornerRadius, set above.
        this.paint = null;
        updateBoardBitmap();
        // The shadow is requested 60% of the height larger in each dimension: a 1000 by 100 panel
        // asks for 1060 by 160, which gives offsets of 30 and 30 when decoded at that size.
        float glowMargin = getHeight() * 0.6f;
        this.shadowBitmap = this.resources.decodeScaled(getWidth() + glowMargin, getHeight() + glowMargin, R.drawable.sombra_fila);
        this.shadowOffset = new float[]{(shadowBitmap.getWidth() - getWidth()) / 2f, (shadowBitmap.getHeight() - getHeight()) / 2f};
        float innerHeight = getHeight() - padding * 2f;
        float innerTop = getY() + padding;
        PegSpec blankLayout = this.resources.currentSpec;
        // The title row starts at the x of the first peg in row 0 of the board panel and is
        // vertically centered in the inner area.
        float firstPegX = board.getPanelTablero().rows[0].xPositions[0];
        this.titleSprite = new PegRowSprite(firstPegX, Geometry.center(innerHeight, blankLayout.height, 2, innerTop),
                blankLayout, 0, 106);
        this.titleSprite.id = 106;
        this.titleSprite.hidden = false;
        addChild(titleSprite);
        float leftEdge = getWidth() + 0f;
        // titleWidth runs from the title's x to the right edge, so contentWidth equals the title x
        // minus both paddings: width 1000, title x 600 and padding 10 give 580.
        float titleWidth = leftEdge - titleSprite.getX();
        float contentWidth = getWidth() - titleWidth - padding * 2f;
        // gap is half the inner height and is the height of each strip; a height of 100 with
        // padding 10 gives an inner height of 80 and a gap of 40.
        this.gap = innerHeight * 0.5f;
        // In the lower strip, 18% holds the row number and the rest holds the label row: 580
        // splits into 104.4 and 475.6.
        float labelWidth = contentWidth * 0.18f;
        this.textWidth = contentWidth - labelWidth;
        Paint paint = new Paint(1);
        paint.setColor(Color.LTGRAY);
        paint.setTypeface(game.loadTypeface("Royalacid_o.ttf", false));
        // The text is 80% of the strip height, 32 for a gap of 40.
        paint.setTextSize(this.gap * 0.8f);
        paint.setStyle(Paint.Style.FILL);
        paint.setDither(true);
        this.textSprite = new LabelFormatter(getX() + padding, innerTop + gap, labelWidth, gap, paint, 1);
        // Row numbers are shown one-based, so index 0 shows as 1.
        this.textSprite.setText(GameController.numberToText(index + 1));
        this.textSprite.id = 56;
        this.textSprite.parentId = this.id;
        this.textSprite.hidden = false;
        addChild(textSprite);
        // style picks the layout: 3, 4 and 5 each select their own, and any other value uses
        // h6Layout.
        PegLayout chosenLayout = switch (style) {
            case 3 -> this.resources.h3Layout;
            case 4 -> this.resources.h4Layout;
            case 5 -> this.resources.h5Layout;
            default -> this.resources.h6Layout;
        };
        panelSkin = this.resources.buildSpec(textWidth, gap, chosenLayout, true);
        // The label row is centered in its textWidth by gap box using the built spec's actual
        // size.
        float textOffsetX = (textWidth - panelSkin.width) * 0.5f;
        float textOffsetY = (gap - panelSkin.height) * 0.5f;
        this.labelSprite = new PegRowSprite(getX() + padding + labelWidth + textOffsetX, innerTop + gap + textOffsetY,
                panelSkin, index, 107);
        this.labelSprite.id = 107;
        this.labelSprite.hidden = false;
        addChild(labelSprite);
        // The top strip splits into four equal cells, left to right: OK button, code image, white
        // pegs, black pegs; 580 wide gives 145 per cell.
        float cellWidth = contentWidth / 4f;
        float maxIconSize = Math.min(gap, cellWidth);
        // Icon bitmaps follow the label height, capped to the icon cell
        float iconBitmapSize = labelSprite.getHeight();
        if (iconBitmapSize > maxIconSize) iconBitmapSize = maxIconSize;
        // bitmapSize is kept so that refresh and the update methods rebuild the icons at the same
        // size.
        bitmapSize = iconBitmapSize;
        okBitmaps = this.resources.createButtonStates(R.drawable.image_ok_on, bitmapSize, R.drawable.image_ok_push);
        this.buttonSprite = new IconSprite(getX() + padding, getY() + padding, cellWidth, gap, okBitmaps);
        this.buttonSprite.id = 110;
        this.buttonSprite.hidden = false;
        this.buttonSprite.parentId = this.parentId;
        addChild(buttonSprite);
        float codeX = getX() + padding + cellWidth;
        codeBitmaps = this.resources.createButtonStates(R.drawable.image_codigo_on, bitmapSize, R.drawable.image_codigo_off);
        this.codeSprite = new ImageSprite(codeX, getY() + padding, cellWidth, gap, codeBitmaps[0], codeBitmaps[1]);
        this.codeSprite.id = 111;
        this.codeSprite.parentId = this.parentId;
        this.codeSprite.hidden = false;
        game.game.isCodeShown();
        addChild(codeSprite);
        // The plain peg spec is square at bitmapSize, and its peg size sets the white and black
        // slot bitmaps; those live in the shared PegBitmaps, so the previous pair is recycled
        // before being replaced.
        PegSpec plain = this.resources.obtainSpec(bitmapSize, bitmapSize, this.resources.h1Layout);
        float pegSize = plain.pegSize;
        this.resources.recycleBitmap(this.resources.firstPlainSlot);
        this.resources.recycleBitmap(this.resources.secondPlainSlot);
        this.resources.firstPlainSlot = this.resources.decodeScaled(pegSize, pegSize, R.drawable.peg_blanco);
        this.resources.secondPlainSlot = this.resources.decodeScaled(pegSize, pegSize, R.drawable.peg_negro);
        this.pegSkin = plain;
        // Pegs are centered in the third cell when the spec is narrower than the cell; a wider
        // spec starts at the cell's left edge.
        float whiteX = codeX + cellWidth + Math.max(0f, (cellWidth - pegSkin.width) / 2f);
        float pegY = getY() + padding + Math.max(0f, (gap - pegSkin.height) / 2f);
        this.whitePegSprite = new PegRowSprite(whiteX, pegY, plain, index, 108);
        this.whitePegSprite.id = 108;
        this.whitePegSprite.hidden = false;
        addChild(whitePegSprite);
        // The black row sits one cell to the right of the white row and shares the same PegSpec
        // object.
        this.blackPegSprite = new PegRowSprite(whiteX + cellWidth, pegY, plain, index, 109);
        this.blackPegSprite.id = 109;
        this.blackPegSprite.hidden = false;
        addChild(blackPegSprite);
    }

    public final void updateOkBitmaps() {
        // Does nothing until the constructor has made both the array and the button; otherwise it
        // replaces the array with freshly built states at bitmapSize and hands them to the button.
        if (okBitmaps != null && buttonSprite != null) {
            synchronized (okBitmaps) {
                okBitmaps = resources.createButtonStates(R.drawable.image_ok_on, bitmapSize, R.drawable.image_ok_push);
                buttonSprite.setImages(okBitmaps);
            }
        }
    }

    /**
     * Hides the panel and its button, code, label and peg children, while the title row and the
     * number text get hidden set to false.
     */
    public final void hideSprites() {
        if (buttonSprite != null) buttonSprite.hidden = true;
        if (codeSprite != null) codeSprite.hidden = true;
        if (labelSprite != null) labelSprite.hidden = true;
        if (blackPegSprite != null) blackPegSprite.hidden = true;
        if (whitePegSprite != null) whitePegSprite.hidden = true;
        if (titleSprite != null) titleSprite.hidden = false;
        if (textSprite != null) textSprite.hidden = false;
        hidden = true;
    }

    @Override
    public final void release() {
        // Runs under this panel's monitor, the one refresh takes, so the two never interleave.
        // Each bitmap is recycled and nulled under its own monitor, the one draw holds, so draw
        // either finishes first or then finds it recycled or null.
        synchronized (this) {
            super.release();
            if (textSprite != null) {
                synchronized (textSprite) {
                    textSprite.release();
                }
            }
            if (shadowBitmap != null) {
                synchronized (shadowBitmap) {
                    if (!shadowBitmap.isRecycled()) shadowBitmap.recycle();
                    shadowBitmap = null;
                }
            }
            if (boardBitmap != null) {
                synchronized (boardBitmap) {
                    if (!boardBitmap.isRecycled()) boardBitmap.recycle();
                    boardBitmap = null;
                }
            }
            if (buttonSprite != null) buttonSprite.release();
            if (codeSprite != null) codeSprite.release();
            if (resources != null) {
                resources.recycleSpec(panelSkin);
                resources.recycleSpec(pegSkin);
                // The plain peg slots are shared in PegBitmaps and are recycled here as well.
                this.resources.recycleBitmap(this.resources.firstPlainSlot);
                this.resources.recycleBitmap(this.resources.secondPlainSlot);
            }
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas == null) return;
        // The shadow is drawn first so the background covers its middle. Each bitmap is read once
        // and drawn under its monitor, the one release and refresh recycle it under.
        Bitmap shadowBitmap = this.shadowBitmap;
        if (shadowBitmap != null) {
            synchronized (shadowBitmap) {
                if (!shadowBitmap.isRecycled())
                    canvas.drawBitmap(shadowBitmap, getX() - shadowOffset[0], getY() - shadowOffset[1], null);
            }
        }
        Bitmap boardBitmap = this.boardBitmap;
        if (boardBitmap != null) {
            synchronized (boardBitmap) {
                if (!boardBitmap.isRecycled())
                    canvas.drawBitmap(boardBitmap, getX(), getY(), null);
            }
        } else if (paint != null) {
            // Reached only when no background bitmap exists; it draws the same rounded shape with
            // the fallback paint.
            RectF rect = new RectF(getX(), getY(), getX() + getWidth(), getY() + getHeight());
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }
    }

    public final void resetSprites() {
        // Resets only the rows that hold per-guess pegs and the label; the title row, text and
        // icons are left as they are.
        if (whitePegSprite != null) whitePegSprite.reset();
        if (blackPegSprite != null) blackPegSprite.reset();
        if (labelSprite != null) labelSprite.reset();
    }

    public final void refresh() {
        synchronized (this) {
            updateBoardBitmap();
            // Rebuilds the plain peg spec and the slot bitmaps as the constructor does, then moves
            // only the new bitmap into pegSkin, the object both peg rows hold.
            PegSpec plain = resources.obtainSpec(bitmapSize, bitmapSize, resources.h1Layout);
            float pegSize = plain.pegSize;
            resources.recycleBitmap(resources.firstPlainSlot);
            resources.recycleBitmap(resources.secondPlainSlot);
            resources.firstPlainSlot = resources.decodeScaled(pegSize, pegSize, R.drawable.peg_blanco);
            resources.secondPlainSlot = resources.decodeScaled(pegSize, pegSize, R.drawable.peg_negro);
            if (pegSkin != null) pegSkin.setBitmap(plain.bitmap);
            updateOkBitmaps();
            updateCodeBitmaps();
            PegLayout updatedLayout = switch (style) {
                case 3 -> resources.h3Layout;
                case 4 -> resources.h4Layout;
                case 5 -> resources.h5Layout;
                default -> resources.h6Layout;
            };
            // The same applies to the label: a new spec is built at the same size from the layout
            // that style selects, and its bitmap is moved into the spec labelSprite holds.
            PegSpec updatedSkin = resources.buildSpec(textWidth, gap, updatedLayout, true);
            if (panelSkin != null) panelSkin.setBitmap(updatedSkin.bitmap);
        }
    }

    public final void updateBoardBitmap() {
        // The new bitmap is built before the field is replaced, so draw keeps using the old one
        // until the swap, and the old one is recycled only afterwards.
        Bitmap old = boardBitmap;
        float width = getWidth();
        float height = getHeight();
        Bitmap bitmap = null;
        try {
            bitmap = resources.bitmapHelper.createBitmap(Math.round(width), Math.round(height));
            if (bitmap != null) {
                GameController owner = resources.host;
                // ensureLoader runs before loader is read for the theme paint and the background
                // colour.
                owner.ensureLoader();
                PegColorIds colors = owner.loader;
                // The theme's paint object itself is set to filled, anti-aliased and the
                // background colour, then used to draw the rounded rectangle into the new bitmap.
                Paint fill = ((ThemeColors) colors.theme.get()).paint;
                fill.setAntiAlias(true);
                fill.setStyle(Paint.Style.FILL);
                fill.setColor(colors.getBackgroundColor());
                new Canvas(bitmap).drawRoundRect(new RectF(0f, 0f, width, height), cornerRadius, cornerRadius, fill);
            }
        } catch (Exception e) {
            // Without a bitmap the panel is drawn with the plain paint below
        }
        // A failed or null creation leaves boardBitmap null, which draw handles with the fallback
        // paint.
        boardBitmap = bitmap;
        ImageSprite.recycleBitmap(old);
        // The fallback paint is made once, filled and dithered in PegColorIds.fallbackColor.
        if (boardBitmap == null && paint == null) {
            paint = new Paint(1);
            paint.setStyle(Paint.Style.FILL);
            paint.setDither(true);
            paint.setColor(PegColorIds.fallbackColor);
        }
    }

    public final void updateCodeBitmaps() {
        // Works like updateOkBitmaps for the code image; the two built states go to setBitmaps as
        // normal and pressed, and setBitmaps recycles the pair they replace.
        if (codeBitmaps != null && codeSprite != null) {
            synchronized (codeBitmaps) {
                codeBitmaps = resources.createButtonStates(R.drawable.image_codigo_on, bitmapSize, R.drawable.image_codigo_off);
                codeSprite.setBitmaps(codeBitmaps[0], codeBitmaps[1]);
            }
        }
    }
}

package ui.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.board.sprite.ImageSprite;
import app.game.GameController;
import app.pegs.PegSpec;

import game.GameState;

import sprites.Sprite;

/**
 * One settings choice: a hole (images[0], a PegSpec), the peg (images[1]) drawn in it while the
 * pending settings hold this choice, then an optional icon and text. Its id is the option code.
 */
public final class MenuItem extends Sprite {
    public final GameController controller;
    // Shared with the layer, which may swap images[0] in place.
    public final Object[] images;
    public final Bitmap icon;
    public final Paint paint;
    public volatile String text;

    public MenuItem(float x, float y, float width, float height, Object[] images, Bitmap icon, String text,
                    Paint paint, int code) {
        super(x, y, width, height);
        this.id = code;
        this.images = images;
        this.icon = icon;
        this.text = text;
        this.paint = paint;
        this.controller = GameController.getInstance();
    }

    public final void setText(String value) {
        text = value;
    }

    /**
     * Whether the pending settings hold this item's choice, read the way TouchHandler writes it.
     */
    private boolean isChosen() {
        GameState s = controller.pendingSettings != null ? controller.pendingSettings.get() : null;
        if (s == null) return false;
        int code = id;
        if (code >= 62 && code <= 65) return s.codeLength == code - 59;
        if (code >= 66 && code <= 69) return s.symbolSet == code - 66;
        if (code >= 75 && code <= 77) return s.colorGroup == code - 75;
        return switch (code) {
            case 70 -> s.allowRepeats;
            case 71 -> s.hasExtraColor;
            case 72 -> s.allowBlankColor;
            case 73 -> s.soundEnabled;
            case 74 -> s.flashEnabled;
            case 78 -> s.playerMode == 1;
            case 79 -> s.playerMode == 2;
            case 81 -> s.colorGroup == 3;
            case 82 -> s.colorGroup == 4;
            default -> false;
        };
    }

    /**
     * Recycles this item's own hole and peg; only the style slots own theirs.
     */
    @Override
    public final void release() {
        super.release();
        if (images == null) return;
        synchronized (images) {
            if (images.length > 0 && images[0] instanceof PegSpec) ImageSprite.recycleBitmap(((PegSpec) images[0]).bitmap);
            if (images.length > 1 && images[1] instanceof Bitmap) ImageSprite.recycleBitmap((Bitmap) images[1]);
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas == null) return;
        float left = getX();
        float midY = getY() + getHeight() / 2f;
        String label = text;
        PegSpec hole = (images != null && images.length > 0 && images[0] instanceof PegSpec) ? (PegSpec) images[0] : null;
        if (hole != null) {
            // Alone in its cell the hole is centred, otherwise it leads the row.
            float holeX = (label == null && icon == null) ? left + (getWidth() - hole.width) / 2f : left;
            float holeY = midY - hole.height / 2f;
            Bitmap bmp = hole.bitmap;
            if (bmp != null) {
                synchronized (bmp) {
                    if (!bmp.isRecycled()) canvas.drawBitmap(bmp, holeX, holeY, null);
                }
            }
            Bitmap peg = images.length > 1 && images[1] instanceof Bitmap ? (Bitmap) images[1] : null;
            if (peg != null && hole.pegCount > 0 && isChosen()) {
                float[] c = hole.position(0);
                synchronized (peg) {
                    if (!peg.isRecycled())
                        canvas.drawBitmap(peg, holeX + c[0] - peg.getWidth() / 2f, holeY + c[1] - peg.getHeight() / 2f, null);
                }
            }
            left = holeX + hole.width;
        }
        Bitmap ic = icon;
        if (ic != null && !ic.isRecycled()) {
            canvas.drawBitmap(ic, left, midY - ic.getHeight() / 2f, null);
            left += ic.getWidth();
        }
        if (label != null && paint != null) {
            Paint.FontMetrics fm = paint.getFontMetrics();
            // A small gap after the hole or icon, then the text centred on the row, scaled down
            // when it would run past the item.
            float textX = left + getHeight() * 0.2f;
            float room = getX() + getWidth() - textX;
            float width = paint.measureText(label);
            canvas.save();
            if (width > room && room > 0f) {
                float scale = room / width;
                canvas.scale(scale, scale, textX, midY);
            }
            canvas.drawText(label, textX, midY - (fm.ascent + fm.descent) / 2f, paint);
            canvas.restore();
        }
    }
}

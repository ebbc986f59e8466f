package app.pegs;

import android.graphics.LightingColorFilter;
import android.graphics.Paint;

/** The colours and paints of one colour theme. */
public final class ThemeColors {

    /** Multiplies artwork by the theme colour; null for the untinted theme. */
    public final Paint tint;
    /** Panel fill and button tint; carries the same filter as tint, never null. */
    public final Paint paint;
    /** Draws already tinted bitmaps. */
    public final Paint bitmapPaint;
    public final int stroke;
    public final int fill;
    public final int background;
    public final int borderColor;
    public final int unusedColor;
    public final int textColor;
    /** Backs the logo view while the board loads. */
    public final int backgroundRes;

    /** A tintColor of 0 leaves artwork untinted. */
    public ThemeColors(int tintColor, int stroke, int fill, int background, int unusedColor, int textColor, int backgroundRes) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (tintColor != 0) {
            paint.setColorFilter(new LightingColorFilter(tintColor, 0));
            tint = new Paint(paint);
        } else {
            tint = null;
        }
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.stroke = stroke;
        this.fill = fill;
        this.background = background;
        this.borderColor = stroke;
        this.unusedColor = unusedColor;
        this.textColor = textColor;
        this.backgroundRes = backgroundRes;
    }
}

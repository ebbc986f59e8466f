package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import sprites.Sprite;

/**
 * A line of text in a box, and the string lookups with a fallback. Mode 0 draws the text from the
 * left edge, any other mode centres it. A paint with text size 0 is fitted to the box.
 */
public final class LabelFormatter extends Sprite {
    public final Paint paint;
    public final int mode;
    public volatile String text;
    // The paint actually drawn with: the caller's, or a fitted or bold copy of it.
    private volatile Paint drawPaint;

    public LabelFormatter(float x, float y, float width, float height, Paint paint, int mode) {
        super(x, y, width, height);
        this.paint = paint != null ? paint : new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mode = mode;
    }

    /**
     * The string, or fallback when there is no context or the lookup fails.
     */
    public static synchronized String getString(int resId, String fallback, Context context) {
        if (context == null) return fallback;
        try {
            return context.getString(resId);
        } catch (Exception e) {
            return fallback;
        }
    }

    public static String getString(int resId, Context context) {
        return getString(resId, "", context);
    }

    public final void setText(String value) {
        synchronized (this) {
            text = value;
            drawPaint = null;
        }
    }

    @Override
    public final void setHighlighted(boolean b) {
        synchronized (this) {
            super.setHighlighted(b);
            drawPaint = null;
        }
    }

    /**
     * Fits a zero text size to 80% of the height, shrunk until the text fits the width. The
     * selected label is drawn in bold.
     */
    private Paint makePaint(String value) {
        Paint p = paint;
        if (p.getTextSize() <= 0f || highlighted) {
            p = new Paint(paint);
            if (paint.getTextSize() <= 0f) {
                float size = getHeight() * 0.8f;
                p.setTextSize(size);
                float width = p.measureText(value);
                if (width > getWidth() && width > 0f) p.setTextSize(size * getWidth() / width);
            }
            p.setFakeBoldText(highlighted);
        }
        return p;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas == null) return;
        String value;
        Paint p;
        synchronized (this) {
            value = text;
            if (value == null || value.isEmpty()) return;
            if (drawPaint == null) drawPaint = makePaint(value);
            p = drawPaint;
        }
        Paint.FontMetrics fm = p.getFontMetrics();
        // The baseline that centres the text vertically in the box.
        float baseline = getY() + (getHeight() - fm.ascent - fm.descent) / 2f;
        float left = getX();
        if (mode != 0) left += (getWidth() - p.measureText(value)) / 2f;
        canvas.drawText(value, left, baseline, p);
    }
}

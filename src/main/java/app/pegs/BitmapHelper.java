package app.pegs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;

/** Bitmap helper: blank, scaled, rotated and text bitmaps, and the frame-edge ornament. */
public final class BitmapHelper {

    /** The activity, whose resources the drawables are decoded from. */
    public final Context context;

    public BitmapHelper(Context activity) {
        this.context = activity;
    }

    /** A blank ARGB_8888 bitmap, or null when it cannot be allocated. */
    public Bitmap createBitmap(int width, int height) {
        try {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException | OutOfMemoryError ex) {
            return null;
        }
    }

    /**
     * Draws n evenly spaced dots of the paint's stroke width along a frame edge of length len that
     * starts at (x, y): axis 0 runs left along the top edge, axis 1 down the right edge.
     */
    public void drawEdgeDots(float x, float y, float len, Paint paint, Canvas canvas, int axis, int n) {
        float radius = paint.getStrokeWidth();
        for (int i = 0; i < n; i++) {
            float step = len * (i + 0.5f) / n;
            if (axis == 0) {
                canvas.drawCircle(x - step, y, radius, paint);
            } else {
                canvas.drawCircle(x, y + step, radius, paint);
            }
        }
    }

    /**
     * Draws src scaled to (int) width x (int) height into a new mutable bitmap and recycles src; a
     * null src, or a size that cannot be allocated, gives null.
     */
    public Bitmap scaleBitmap(Bitmap src, float width, float height) {
        if (src == null) return null;
        Bitmap scaled = createBitmap((int) width, (int) height);
        if (scaled != null) {
            new Canvas(scaled).drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()),
                    new RectF(0, 0, scaled.getWidth(), scaled.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        src.recycle();
        return scaled;
    }

    /**
     * Renders text wrapped to the width, with a margin of one text size, into a bitmap as wide as
     * width and as tall as the text, so that its height is the text's scroll range; height is not
     * used. Gravity sets the alignment.
     */
    public Bitmap createTextBitmap(String text, float width, float height, int gravity, float textSize, Typeface typeface, int color) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        paint.setColor(color);
        int horizontal = Gravity.getAbsoluteGravity(gravity, 0) & Gravity.HORIZONTAL_GRAVITY_MASK;
        Layout.Alignment alignment = horizontal == Gravity.CENTER_HORIZONTAL ? Layout.Alignment.ALIGN_CENTER
                : horizontal == Gravity.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        int margin = (int) textSize;
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, (int) width - 2 * margin))
                .setAlignment(alignment).build();
        Bitmap bitmap = createBitmap((int) width, layout.getHeight() + 2 * margin);
        if (bitmap == null) return null;
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(margin, margin);
        layout.draw(canvas);
        return bitmap;
    }

    /** A copy of src rotated by degrees; src is recycled once the copy exists. */
    public static Bitmap rotateBitmap(Bitmap src, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        if (rotated != src) src.recycle();
        return rotated;
    }
}

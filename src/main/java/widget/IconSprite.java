package widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.board.sprite.ImageSprite;

import sprites.Sprite;

/**
 * A button image: images[0] normally and images[1] while pressed, centred in its bounds.
 */
public final class IconSprite extends Sprite {
    public volatile Bitmap[] images;

    public IconSprite(float x, float y, float width, float height, Bitmap[] images) {
        super(x, y, width, height);
        this.images = images;
    }

    /**
     * The replaced bitmaps are recycled once the new ones are in place.
     */
    public final void setImages(Bitmap[] bitmaps) {
        synchronized (this) {
            Bitmap[] old = this.images;
            this.images = bitmaps;
            recycle(old);
        }
    }

    private static void recycle(Bitmap[] bitmaps) {
        if (bitmaps == null) return;
        for (Bitmap bmp : bitmaps) ImageSprite.recycleBitmap(bmp);
    }

    @Override
    public final void release() {
        synchronized (this) {
            super.release();
            recycle(images);
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas == null) return;
        Bitmap[] imgs = this.images;
        if (imgs == null || imgs.length == 0) return;
        Bitmap bmp = (pressed && imgs.length > 1 && imgs[1] != null) ? imgs[1] : imgs[0];
        if (bmp == null) return;
        // The bitmap's monitor is the one recycling takes.
        synchronized (bmp) {
            if (bmp.isRecycled()) return;
            canvas.drawBitmap(bmp, getX() + (getWidth() - bmp.getWidth()) / 2f,
                    getY() + (getHeight() - bmp.getHeight()) / 2f, null);
        }
    }
}

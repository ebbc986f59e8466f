/*
 * Draws one of two bitmaps centered in its bounds: the pressed one while the game reports the code
 * as shown, the normal one otherwise. setBitmaps swaps both bitmaps under this sprite's monitor,
 * fills a missing one from the other, recomputes the centering offsets and then recycles the ones
 * it replaced. recycleBitmap recycles under the bitmap's own monitor, and draw takes that same
 * monitor, so drawing and recycling through it cannot overlap. The touch callbacks do nothing,
 * because the image follows game state, not presses.
 */
package app.board.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.game.GameController;

import sprites.Sprite;

public final class ImageSprite extends Sprite {
    public final GameController game;
    /**
     * Volatile so that draw, which reads without this sprite's monitor, sees the latest bitmap set
     * by setBitmaps.
     */
    public volatile Bitmap normalBitmap;
    public volatile Bitmap pressedBitmap;
    public volatile float offsetY;
    public volatile float offsetX;

    public ImageSprite(float posX, float posY, float width, float height,
                       Bitmap normalBmp, Bitmap pressedBmp) {
        super(posX, posY, width, height);
        setBitmaps(normalBmp, pressedBmp);
        this.game = GameController.getInstance();
    }

    /**
     * Null and already recycled bitmaps are skipped, so calling it twice on the same bitmap does
     * nothing the second time.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        synchronized (bitmap) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    @Override
    public final void onPress() {
    }

    @Override
    public final void onRelease() {
    }

    @Override
    public final void release() {
        super.release();
        recycleBitmap(this.normalBitmap);
        recycleBitmap(this.pressedBitmap);
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        Bitmap bmp;
        // The choice is made on every frame, so a change in the code-shown state appears on the
        // next draw without calling setBitmaps.
        if (game.game.isCodeShown()) {
            bmp = this.pressedBitmap;
        } else {
            bmp = this.normalBitmap;
        }
        if (bmp == null) {
            return;
        }
        // The bitmap's monitor is the one recycleBitmap takes, so it is not recycled mid-draw.
        synchronized (bmp) {
            // The offsets keep the bitmap centered; a negative offset means the bitmap is larger
            // than the sprite and overhangs on both sides.
            if (!bmp.isRecycled()) canvas.drawBitmap(bmp, getX() + offsetX, getY() + offsetY, null);
        }
    }

    public final void setBitmaps(Bitmap normalBmp, Bitmap pressedBmp) {
        synchronized (this) {
            // Recicla las anteriores desasignadas
            Bitmap oldNormal = this.normalBitmap;
            Bitmap oldPressed = this.pressedBitmap;
            // Asigna los bitmaps
            this.normalBitmap = normalBmp;
            this.pressedBitmap = pressedBmp;
            // Si algún bitmap es nulo, lo iguala al otro
            if (this.normalBitmap == null && this.pressedBitmap != null) {
                this.normalBitmap = this.pressedBitmap;
            }
            if (this.pressedBitmap == null && this.normalBitmap != null) {
                this.pressedBitmap = this.normalBitmap;
            }
            // Calcula el offset
            try {
                // When both inputs are null, normalBitmap is still null here, and the resulting
                // NullPointerException is what sets both offsets to 0.
                float w = this.normalBitmap.getWidth();
                float h = this.normalBitmap.getHeight();
                // Example: a sprite 40 wide holding a 30 wide bitmap gives offsetX (40 - 30) / 2 =
                // 5.
                offsetX = (getWidth() - w) / 2f;
                offsetY = (getHeight() - h) / 2f;
            } catch (NullPointerException e) {
                offsetX = 0f;
                offsetY = 0f;
            }
            // The replaced bitmaps are recycled only after the new ones are assigned, so the next
            // draw reads the new ones.
            recycleBitmap(oldNormal);
            recycleBitmap(oldPressed);
        }
    }
}

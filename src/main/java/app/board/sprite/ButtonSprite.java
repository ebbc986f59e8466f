/*
 * Builds a touchable board button that draws its skin bitmap and carries one IconSprite child
 * holding the tinted OK icon in its on and pushed states. The constructor derives vertical
 * centering and icon placement from the PegSpec. When the spec is null it stops after the base
 * setup, leaving skin and iconSprite null, and draw, press, release and onRelease all tolerate
 * that. Presses are forwarded to the icon child, and release returns the skin spec to PegBitmaps
 * before releasing the child.
 */
package app.board.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.game.GameController;
import app.pegs.PegBitmaps;
import app.pegs.PegSpec;
import app.pegs.ThemeColors;

import sprites.Sprite;

import util.Geometry;

import widget.IconSprite;

import rc4812.android.classicmasterthinker.R;

public final class ButtonSprite extends Sprite {
    /**
     * Field initializers run before the constructor body, so resources is taken from the
     * singleton's pegBitmaps as it stands at construction.
     */
    public final GameController game = GameController.getInstance();
    public final PegBitmaps resources = game.pegBitmaps;
    public final float restX;
    public IconSprite iconSprite;
    public PegSpec skin;
    public float offsetX, offsetY;

    public ButtonSprite(float x, float y, float width, float height, PegSpec skin) {
        super(x, y, width, height);
        this.id = 103;
        this.parentId = 103;
        setTouchable(true);
        this.hidden = false;
        this.restX = x;
        if (skin == null) return;
        this.skin = skin;
        // Centers the skin vertically in the button: a 60 high button with a 40 high skin gives
        // offsetY 10, which draw adds to y.
        this.offsetY = (getHeight() - skin.height) / 2f;
        // Starts half a peg past the first peg's x, then the loop below lowers it one unit at a
        // time until getX() minus it is positive; with getX() 10 and a start of 12.5 it ends at
        // 9.5.
        this.offsetX = skin.position(0)[0] + skin.pegSize / 2f;
        while (getX() - this.offsetX <= 0) this.offsetX--;
        float iconSize = Geometry.center(skin.holeSize, skin.pegSize, 2, skin.pegSize);
        float ax = getX() + skin.position(0)[0];
        float ay = getY() + skin.position(0)[1] - (iconSize / 2f) + this.offsetY;
        // The icon is decoded square at iconSize, tinted through the theme paint, then composed
        // with the on and pushed images into the state bitmaps the IconSprite switches between.
        Bitmap okBitmap = this.resources.decodeScaled(iconSize, iconSize, R.drawable.button_ok);
        GameController owner = this.resources.host;
        // ensureLoader runs first because the tint reads owner.loader's theme.
        owner.ensureLoader();
        Bitmap texture = this.resources.copyWithPaint(okBitmap, ((ThemeColors) owner.loader.theme.get()).paint);
        Bitmap[] bmp = this.resources.composeButtonStates(R.drawable.image_ok_on, R.drawable.image_ok_push, iconSize, texture);
        this.iconSprite = new IconSprite(ax - (iconSize / 2f), ay, iconSize, iconSize, bmp);
        // The icon's id is one above the button's, and it shares the button's parentId.
        this.iconSprite.id = this.id + 1;
        this.iconSprite.parentId = this.parentId;
        addChild(iconSprite);
    }

    @Override
    public final void release() {
        // Runs under this sprite's monitor so the skin and the icon are let go together.
        synchronized (this) {
            super.release();
            this.resources.recycleSpec(this.skin);
            if (iconSprite != null) {
                iconSprite.release();
            }
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas == null) return;
        Bitmap bmp = (skin != null) ? skin.bitmap : null;
        if (bmp == null || bmp.isRecycled()) return;
        // Draws while holding the bitmap's own monitor, the lock ImageSprite.recycleBitmap takes
        // before recycling.
        synchronized (bmp) {
            canvas.drawBitmap(bmp, getX(), getY() + offsetY, null);
        }
    }

    @Override
    public final void onPress() {
        // Presses change only the icon's state; the skin bitmap this sprite draws stays the same.
        if (this.iconSprite != null) {
            this.iconSprite.onPress();
        }
    }

    @Override
    public final void onRelease() {
        if (this.iconSprite != null) {
            this.iconSprite.onRelease();
        }
    }
}

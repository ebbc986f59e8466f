package sprites;

import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of everything drawn on the board: bounds, a home position, an own id and a group id, and
 * children that hold absolute coordinates and move with their parent.
 */
public abstract class Sprite {
    private volatile float x, y, w, h;
    // Where resetPosition returns to; it moves only when a parent moves the sprite along.
    public volatile float homeX, homeY;
    // Own id and group id (the group is handed on by addChild).
    public int id;
    public int parentId;
    public volatile boolean hidden;
    // Top-level sprites that are not touchable are skipped by the touch dispatcher.
    public volatile boolean touchable = true;
    // Game-state flag of rows, panels and groups; it does not gate touches.
    public volatile boolean active = true;
    public volatile boolean dirty;
    public int drawOrder, touchOrder;
    // The view holding this sprite: addSprite sets it and addChild copies it.
    public volatile SpriteListener owner;
    protected volatile boolean pressed;
    protected volatile boolean highlighted;
    protected final List<Sprite> children = new CopyOnWriteArrayList<>();
    // Target x of animateTo, NaN when no slide is running.
    private volatile float targetX = Float.NaN;

    public Sprite(float x, float y, float w, float h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.homeX = x;
        this.homeY = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return w;
    }

    public float getHeight() {
        return h;
    }

    /**
     * Left, top, right, bottom.
     */
    public float[] getBounds() {
        return new float[]{x, y, x + w, y + h};
    }

    /**
     * Moves the sprite; children move by the same delta and keep their place in it.
     */
    public void setPosition(float nx, float ny) {
        float dx = nx - x, dy = ny - y;
        x = nx;
        y = ny;
        for (Sprite child : children) child.shift(dx, dy);
    }

    public void moveBy(float dx) {
        setPosition(x + dx, y);
    }

    public void resetPosition() {
        setPosition(homeX, homeY);
    }

    // A move made by the parent carries the home position along.
    private void shift(float dx, float dy) {
        homeX += dx;
        homeY += dy;
        setPosition(x + dx, y + dy);
    }

    public boolean contains(float px, float py) {
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    /**
     * The test for a dropped piece: its centre, from its top-left corner and its (square) size.
     */
    public boolean hitTest(float px, float py, float size) {
        return contains(px + size / 2f, py + size / 2f);
    }

    public void setTouchable(boolean b) {
        touchable = b;
    }

    /**
     * Hiding also stops touches. Showing shows the direct children too.
     */
    public void setHiding(boolean b) {
        hidden = b;
        touchable = !b;
        if (!b) {
            for (Sprite child : children) child.hidden = false;
        }
    }

    public void setHighlighted(boolean b) {
        highlighted = b;
    }

    /**
     * Slides x toward targetX in update.
     */
    public void animateTo(float tx) {
        targetX = tx;
    }

    /**
     * The child takes this sprite's owner, and its group unless it already has one.
     */
    public void addChild(Sprite child) {
        if (child.parentId == 0) child.parentId = parentId;
        child.setOwner(owner);
        children.add(child);
    }

    final void setOwner(SpriteListener listener) {
        owner = listener;
        for (Sprite child : children) child.setOwner(listener);
    }

    /**
     * The deepest visible, touchable sprite at the point: a child before its parent, the last
     * added child first.
     */
    final Sprite findTarget(float px, float py) {
        if (hidden || !touchable || !contains(px, py)) return null;
        Sprite[] list = children.toArray(new Sprite[0]);
        for (int i = list.length - 1; i >= 0; i--) {
            Sprite hit = list[i].findTarget(px, py);
            if (hit != null) return hit;
        }
        return this;
    }

    /**
     * Touch press hook.
     */
    public void onPress() {
        pressed = true;
    }

    /**
     * Touch un-press hook.
     */
    public void onRelease() {
        pressed = false;
    }

    /**
     * Frees bitmaps in subclasses. Children are released by the subclass that owns them.
     */
    public void release() {
    }

    /**
     * Draws this sprite alone; children are drawn by render.
     */
    public void draw(Canvas canvas) {
    }

    public void render(Canvas canvas) {
        if (hidden || canvas == null) return;
        draw(canvas);
        for (Sprite child : children) child.render(canvas);
    }

    /**
     * Per-frame tick: advances animateTo, then the children.
     */
    public void update(long ms) {
        float tx = targetX;
        if (!Float.isNaN(tx)) {
            float left = tx - x;
            // Closes 1/80 of the gap per millisecond and snaps within a pixel.
            if (Math.abs(left) < 1f) {
                moveBy(left);
                targetX = Float.NaN;
            } else {
                moveBy(left * Math.min(1f, ms / 80f));
            }
        }
        for (Sprite child : children) child.update(ms);
    }

    public void refreshLayout() {
        dirty = true;
    }
}

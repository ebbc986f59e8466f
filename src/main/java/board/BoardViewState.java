package board;

import android.util.DisplayMetrics;

/**
 * Start-up state of the board view and the screen factors read by GameController. width and height
 * are pixels per density-independent unit along each axis (xdpi and ydpi over 160), so
 * getMinDimension gives a pixel factor for swipe thresholds and strokes, not a screen size.
 */
public final class BoardViewState {
    public volatile boolean loading = true;
    public volatile boolean ready = false;
    public final float density;
    public final float width;
    public final float height;

    public BoardViewState(DisplayMetrics metrics) {
        density = metrics.density;
        width = metrics.xdpi / 160f;
        height = metrics.ydpi / 160f;
    }
}

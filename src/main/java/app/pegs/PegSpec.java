package app.pegs;

import android.graphics.Bitmap;
import android.graphics.PointF;

/** A peg-row template fitted to a size: its geometry, hole centres and drawn bitmap. */
public final class PegSpec {

    public PegLayout layout;
    public int pegCount;
    public float height;
    public float width;
    public float holeSize;
    /** Hole centres, scaled to the spec's size. */
    public PointF[] positions;
    public float pegSize;
    public float spacing;
    /** The height asked for when the spec was built. */
    public float requestedSize;
    public volatile Bitmap bitmap;

    /** Replaces the bitmap and recycles the one it replaces. */
    public synchronized void setBitmap(Bitmap replacement) {
        Bitmap old = bitmap;
        bitmap = replacement;
        if (old != null && old != replacement) old.recycle();
    }

    /** The centre of hole i as {x, y}. */
    public float[] position(int i) {
        return new float[]{positions[i].x, positions[i].y};
    }

    /** Copies every field but the bitmap. */
    public void copyFrom(PegSpec src) {
        layout = src.layout;
        pegCount = src.pegCount;
        height = src.height;
        width = src.width;
        holeSize = src.holeSize;
        positions = src.positions;
        pegSize = src.pegSize;
        spacing = src.spacing;
        requestedSize = src.requestedSize;
    }
}

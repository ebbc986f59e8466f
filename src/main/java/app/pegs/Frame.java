package app.pegs;

import android.graphics.Bitmap;

/** A framed image at its drawn size, with its content rectangle (left, top, right, bottom). */
public final class Frame {

    public float width;
    public float height;
    public Bitmap bitmap;
    public float[] bounds;
}

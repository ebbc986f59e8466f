package app.pegs;

/** Artwork of a frame: its drawable, size, and content bounds as (x, y) pairs in art units. */
public final class FrameSpec {

    public int drawableId;
    public float width;
    public float height;
    public float[] bounds;
}

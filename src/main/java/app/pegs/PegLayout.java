package app.pegs;

import android.graphics.PointF;

/**
 * Peg-row template: the drawable, the artwork width at the reference height 189, the hole size in
 * the same units, the peg count and the pegCount hole centres in those units.
 */
public final class PegLayout {

    public int drawable;
    public float width;
    public float holeSize;
    public int pegCount;
    public PointF[] holes;
}

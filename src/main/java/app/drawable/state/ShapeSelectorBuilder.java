package app.drawable.state;

import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * Builder of a ShapeSelector: shapes by state set, the default shape, and optional per-corner
 * tables (topLeft, topRight, bottomLeft, bottomRight).
 */
public final class ShapeSelectorBuilder {
    public int count;
    public ShapeAppearanceModel defaultShape;
    public int[][] stateSets;
    public ShapeAppearanceModel[] shapes;
    public StateMap topLeft;
    public StateMap topRight;
    public StateMap bottomLeft;
    public StateMap bottomRight;

    /** Appends a shape; the first one, and any with an empty state set, becomes the default. */
    public final void add(int[] stateSet, ShapeAppearanceModel shape) {
        if (this.count == 0 || stateSet.length == 0) {
            this.defaultShape = shape;
        }
        if (this.count >= this.stateSets.length) {
            int capacity = this.count + 10;
            int[][] newStateSets = new int[capacity][];
            System.arraycopy(this.stateSets, 0, newStateSets, 0, this.count);
            this.stateSets = newStateSets;
            ShapeAppearanceModel[] newShapes = new ShapeAppearanceModel[capacity];
            System.arraycopy(this.shapes, 0, newShapes, 0, this.count);
            this.shapes = newShapes;
        }
        this.stateSets[this.count] = stateSet;
        this.shapes[this.count] = shape;
        this.count++;
    }

    /** Empties the builder, also discarding a partial parse. */
    public final void reset() {
        this.count = 0;
        this.defaultShape = new ShapeAppearanceModel();
        this.stateSets = new int[10][];
        this.shapes = new ShapeAppearanceModel[10];
        this.topLeft = null;
        this.topRight = null;
        this.bottomLeft = null;
        this.bottomRight = null;
    }
}

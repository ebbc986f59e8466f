package com.google.android.gms.internal.ads;

import app.drawable.state.StateMap;

import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * Builder of an app.drawable.state.ShapeSelector: shapes by state set, the default shape, and
 * optional per-corner tables (topLeft, topRight, bottomLeft, bottomRight).
 */
public final class no {
    public int a;
    public ShapeAppearanceModel b;
    public int[][] c;
    public ShapeAppearanceModel[] d;
    public StateMap e;
    public StateMap f;
    public StateMap g;
    public StateMap h;

    /** Appends a shape; the first one, and any with an empty state set, becomes the default. */
    public final void a(int[] stateSet, ShapeAppearanceModel shape) {
        if (this.a == 0 || stateSet.length == 0) {
            this.b = shape;
        }
        if (this.a >= this.c.length) {
            int capacity = this.a + 10;
            int[][] newStateSets = new int[capacity][];
            System.arraycopy(this.c, 0, newStateSets, 0, this.a);
            this.c = newStateSets;
            ShapeAppearanceModel[] newShapes = new ShapeAppearanceModel[capacity];
            System.arraycopy(this.d, 0, newShapes, 0, this.a);
            this.d = newShapes;
        }
        this.c[this.a] = stateSet;
        this.d[this.a] = shape;
        this.a++;
    }

    /** Empties the builder, also discarding a partial parse. */
    public final void b() {
        this.a = 0;
        this.b = new ShapeAppearanceModel();
        this.c = new int[10][];
        this.d = new ShapeAppearanceModel[10];
        this.e = null;
        this.f = null;
        this.g = null;
        this.h = null;
    }
}

package androidx.constraintlayout.motion.widget;

import androidx.dynamicanimation.animation.g_2;

/**
 * Peg-row template: a is the drawable, b the artwork width at the reference height 189, c the
 * hole size in the same units, d the peg count and e the d hole centres in those units.
 */
public final class k_2 {

    public int a;
    public float b;
    public float c;
    public int d;
    public g_2[] e;
}

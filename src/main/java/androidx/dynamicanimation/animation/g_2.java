package androidx.dynamicanimation.animation;

/** A pair of floats; the peg templates use it for a hole centre (a = x, b = y). */
public final class g_2 {

    public float a;
    public float b;

    public g_2(float a, float b) {
        this.a = a;
        this.b = b;
    }
}

package util;

/**
 * Float helpers for laying out sprites.
 */
public final class Geometry {

    private Geometry() {
    }

    /**
     * Where inner starts when centred in outer from origin: div 2 centres.
     */
    public static float center(float outer, float inner, float div, float origin) {
        return origin + (outer - inner) / div;
    }
}

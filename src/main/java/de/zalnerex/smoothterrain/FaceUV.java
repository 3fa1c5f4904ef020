/*
 * Holds a UV pair for each of a quad's four corners and blends them bilinearly at face coordinates
 * (s, t). corner maps a point on a block face to the index used by set.
 */
package de.zalnerex.smoothterrain;

/** Quadrilateral UV interpolation mapped to the quad's actual vertex order. */
public final class FaceUV {
    private final float[] u = new float[4];
    private final float[] v = new float[4];

    /**
     * Picks the two in-plane coordinates for the axis and tests each against 0.5. Negative faces
     * swap them; for example, axis 1 with sign 1 at x 0.9, z 0.1 gives corner 3.
     */
    public static int corner(double x, double y, double z, int axis, int sign) {
        double a = axis == 0 ? y : axis == 1 ? z : x;
        double b = axis == 0 ? z : axis == 1 ? x : y;
        boolean positiveA = a > 0.5;
        boolean positiveB = b > 0.5;
        if (sign < 0) {
            boolean swap = positiveA;
            positiveA = positiveB;
            positiveB = swap;
        }
        return positiveB ? positiveA ? 2 : 3 : positiveA ? 1 : 0;
    }

    public void set(int corner, float u, float v) { this.u[corner] = u; this.v[corner] = v; }
    public float u(double s, double t) { return interpolate(u, s, t); }
    public float v(double s, double t) { return interpolate(v, s, t); }

    /**
     * Corners 0 and 1 lie at t = 0, and corners 3 and 2 at t = 1.
     */
    private static float interpolate(float[] value, double s, double t) {
        return (float) ((1.0 - t) * ((1.0 - s) * value[0] + s * value[1])
                + t * ((1.0 - s) * value[3] + s * value[2]));
    }
}

// Stand-in for Minecraft's ARGB: packed colour helpers.
package net.minecraft.util;

public final class ARGB {
    public static int alpha(int color) { return color >>> 24; }
    public static int red(int color) { return color >> 16 & 0xFF; }
    public static int green(int color) { return color >> 8 & 0xFF; }
    public static int blue(int color) { return color & 0xFF; }
    public static int color(int alpha, int red, int green, int blue) {
        return alpha << 24 | red << 16 | green << 8 | blue;
    }
    public static int opaque(int color) { return color | 0xFF000000; }
    /** Scales red, green and blue by the factor and keeps alpha. */
    public static int scaleRGB(int color, float scale) {
        return color(alpha(color), Math.clamp((int) (red(color) * scale), 0, 255),
                Math.clamp((int) (green(color) * scale), 0, 255), Math.clamp((int) (blue(color) * scale), 0, 255));
    }
    private ARGB() {}
}

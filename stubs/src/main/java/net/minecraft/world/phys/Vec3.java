// Stand-in for Minecraft's Vec3: an immutable double vector.
package net.minecraft.world.phys;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public final double x, y, z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public double horizontalDistanceSqr() { return x * x + z * z; }
    public double lengthSqr() { return x * x + y * y + z * z; }

    @Override public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }

    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}

// Stand-in for Minecraft's AABB: an axis-aligned box.
package net.minecraft.world.phys;

public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public AABB move(double dx, double dy, double dz) { return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz); }
    public AABB move(Vec3 delta) { return move(delta.x, delta.y, delta.z); }
    public AABB inflate(double amount) { return new AABB(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount); }
    public AABB deflate(double amount) { return inflate(-amount); }

    /** Stretches the box along the delta, keeping the side it moves away from. */
    public AABB expandTowards(Vec3 delta) {
        return new AABB(minX + Math.min(0, delta.x), minY + Math.min(0, delta.y), minZ + Math.min(0, delta.z),
                maxX + Math.max(0, delta.x), maxY + Math.max(0, delta.y), maxZ + Math.max(0, delta.z));
    }

    /** Whether the boxes share volume (touching faces do not count). */
    public boolean intersects(AABB o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /**
     * Minecraft's AABB takes a Direction.Axis here; this stub takes 0 for x, 1 for y and any other
     * int for z.
     */
    public double min(int axis) { return axis == 0 ? minX : axis == 1 ? minY : minZ; }
    public double max(int axis) { return axis == 0 ? maxX : axis == 1 ? maxY : maxZ; }

    @Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]"; }
}

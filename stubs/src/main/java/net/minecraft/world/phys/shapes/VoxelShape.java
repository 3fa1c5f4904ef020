// Stand-in for Minecraft's VoxelShape: a shape made of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    /** The boxes the shape is made of, in block coordinates. */
    public abstract List<AABB> toAabbs();

    public boolean isEmpty() { return toAabbs().isEmpty(); }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>();
        for (AABB box : toAabbs()) moved.add(box.move(dx, dy, dz));
        return new Shapes.Boxes(moved);
    }

    public AABB bounds() {
        List<AABB> boxes = toAabbs();
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double minX = Double.MAX_VALUE, minY = minX, minZ = minX, maxX = -minX, maxY = maxX, maxZ = maxX;
        for (AABB b : boxes) {
            minX = Math.min(minX, b.minX); minY = Math.min(minY, b.minY); minZ = Math.min(minZ, b.minZ);
            maxX = Math.max(maxX, b.maxX); maxY = Math.max(maxY, b.maxY); maxZ = Math.max(maxZ, b.maxZ);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * How far the box may move along the axis (0 x, 1 y, 2 z), at most delta, before it hits
     * this shape.
     */
    public double collide(int axis, AABB box, double delta) {
        int u = (axis + 1) % 3, v = (axis + 2) % 3;
        for (AABB b : toAabbs()) {
            if (b.max(u) <= box.min(u) + 1.0E-7 || b.min(u) >= box.max(u) - 1.0E-7
                    || b.max(v) <= box.min(v) + 1.0E-7 || b.min(v) >= box.max(v) - 1.0E-7) continue;
            if (delta > 0 && b.min(axis) >= box.max(axis) - 1.0E-7) delta = Math.min(delta, b.min(axis) - box.max(axis));
            else if (delta < 0 && b.max(axis) <= box.min(axis) + 1.0E-7) delta = Math.max(delta, b.max(axis) - box.min(axis));
        }
        return delta;
    }
}

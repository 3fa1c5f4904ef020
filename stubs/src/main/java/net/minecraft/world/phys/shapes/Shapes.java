// Stand-in for Minecraft's Shapes: shape factories and joins.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new Boxes(List.of());
    private static final VoxelShape BLOCK = new Boxes(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape create(AABB box) { return new Boxes(List.of(box)); }

    /** Whether the two shapes share volume; only AND is used. */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        // The op argument is ignored and every call acts as AND, unlike Minecraft, which applies
        // the given BooleanOp.
        for (AABB x : a.toAabbs()) for (AABB y : b.toAabbs()) if (x.intersects(y)) return true;
        return false;
    }

    static final class Boxes extends VoxelShape {
        private final List<AABB> boxes;

        Boxes(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

        @Override public List<AABB> toAabbs() { return boxes; }
    }

    private Shapes() {}
}

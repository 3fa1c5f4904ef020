// Stand-in for Minecraft's CubeVoxelShape: a cell grid spread evenly over one block.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class CubeVoxelShape extends VoxelShape {
    private final List<AABB> boxes = new ArrayList<>();

    public CubeVoxelShape(BitSetDiscreteVoxelShape shape) {
        // Runs of filled cells along y become one box each.
        for (int x = 0; x < shape.xSize; x++) for (int z = 0; z < shape.zSize; z++) {
            int y = 0;
            while (y < shape.ySize) {
                if (!shape.isFull(x, y, z)) { y++; continue; }
                int start = y;
                while (y < shape.ySize && shape.isFull(x, y, z)) y++;
                boxes.add(new AABB((double) x / shape.xSize, (double) start / shape.ySize, (double) z / shape.zSize,
                        (double) (x + 1) / shape.xSize, (double) y / shape.ySize, (double) (z + 1) / shape.zSize));
            }
        }
    }

    @Override public List<AABB> toAabbs() { return boxes; }
}

// Stand-in for Minecraft's BitSetDiscreteVoxelShape: a grid of filled cells.
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

public class BitSetDiscreteVoxelShape {
    final int xSize, ySize, zSize;
    private final BitSet storage;

    public BitSetDiscreteVoxelShape(int xSize, int ySize, int zSize) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
        storage = new BitSet(xSize * ySize * zSize);
    }

    private int index(int x, int y, int z) { return (x * ySize + y) * zSize + z; }

    /**
     * Unlike Minecraft, fill here keeps no running bounds of the filled cells.
     */
    public void fill(int x, int y, int z) { storage.set(index(x, y, z)); }
    public boolean isFull(int x, int y, int z) { return storage.get(index(x, y, z)); }
    public boolean isEmpty() { return storage.isEmpty(); }
}

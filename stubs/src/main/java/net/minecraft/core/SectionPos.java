// Stand-in for Minecraft's SectionPos: the coordinates of a 16x16x16 section.
package net.minecraft.core;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(BlockPos pos) { return new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4); }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (long) y & 0xFFFFFL;
    }

    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }
    public int minBlockX() { return x << 4; }
    public int minBlockY() { return y << 4; }
    public int minBlockZ() { return z << 4; }
    public int maxBlockX() { return minBlockX() + 15; }
    public int maxBlockY() { return minBlockY() + 15; }
    public int maxBlockZ() { return minBlockZ() + 15; }
}

// Stand-in for Minecraft's ChunkStatus: how far a chunk is generated; stand-in chunks are FULL.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {}
}

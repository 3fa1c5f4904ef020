// Stand-in for Minecraft's LevelReader: a readable world with chunks.
package net.minecraft.world.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public interface LevelReader extends BlockGetter {
    /** Null when the chunk is not loaded to the status and load is false. */
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);
}

// Stand-in for Minecraft's ChunkAccess: a loaded chunk column.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class ChunkAccess {
    private final ChunkPos pos;

    public ChunkAccess(ChunkPos pos) { this.pos = pos; }

    public ChunkPos getPos() { return pos; }
}

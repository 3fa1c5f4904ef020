// Stand-in for Sodium's ChunkBuildContext: a meshing thread's buffers and render cache.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderCache;
import net.minecraft.world.level.Level;

public class ChunkBuildContext {
    public final ChunkBuildBuffers buffers = new ChunkBuildBuffers();
    public final BlockRenderCache cache;

    public ChunkBuildContext(Level level, boolean cutoutLeaves) { cache = new BlockRenderCache(level, cutoutLeaves); }
}

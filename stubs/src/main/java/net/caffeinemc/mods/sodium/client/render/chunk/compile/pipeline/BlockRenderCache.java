// Stand-in for Sodium's BlockRenderCache: the slice, block renderer and models a meshing thread reuses.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.world.level.Level;

public class BlockRenderCache {
    private final LevelSlice worldSlice;
    private final BlockRenderer blockRenderer;
    private final BlockStateModelSet blockModels = Minecraft.getInstance().getModelManager().getBlockStateModelSet();

    public BlockRenderCache(Level level, boolean cutoutLeaves) {
        worldSlice = new LevelSlice(level);
        blockRenderer = new BlockRenderer(cutoutLeaves);
    }

    /** Points the slice at the task's copy of the level. */
    public void init(ChunkRenderContext context) { worldSlice.copyData(context); }

    public LevelSlice getWorldSlice() { return worldSlice; }
    public BlockRenderer getBlockRenderer() { return blockRenderer; }
    public BlockStateModelSet getBlockModels() { return blockModels; }
}

// Stand-in for Sodium's BlockRenderer: renders block models in Sodium's meshing.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderer {
    private final boolean cutoutLeaves;
    private ChunkBuildBuffers buffers;
    private LevelSlice level;
    private TranslucentGeometryCollector collector;

    public BlockRenderer(boolean cutoutLeaves) { this.cutoutLeaves = cutoutLeaves; }

    /** Starts a section: models go to these buffers, read from this slice. */
    public void prepare(ChunkBuildBuffers buffers, LevelSlice level, TranslucentGeometryCollector collector) {
        this.buffers = buffers;
        this.level = level;
        this.collector = collector;
    }

    /** Writes the model's quads at the block's place in the section; faces against opaque blocks are culled. */
    public void renderModel(BlockStateModel model, BlockState state, BlockPos pos, BlockPos origin) {
        BlockStateModelSet.draw(model, state, pos, origin, level, Minecraft.getInstance().getBlockColors(), layer -> {
            Material material = DefaultMaterials.forChunkLayer(layer);
            return buffers.get(material).asFallbackVertexConsumer(material, collector);
        });
    }
}

// Stand-in for Sodium's ChunkBuilderMeshingTask: meshes one section's blocks into a build context's buffers.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderCache;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector;
import net.caffeinemc.mods.sodium.client.util.task.CancellationToken;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkBuilderMeshingTask {
    private final ChunkRenderContext renderContext;

    public ChunkBuilderMeshingTask(ChunkRenderContext renderContext) { this.renderContext = renderContext; }

    /** Null when cancelled; fluids and block entities are not drawn here. */
    public ChunkBuildOutput execute(ChunkBuildContext buildContext, CancellationToken cancellationToken) {
        ChunkBuildOutput output = new ChunkBuildOutput();
        ChunkBuildBuffers buffers = buildContext.buffers;
        BlockRenderCache cache = buildContext.cache;
        cache.init(renderContext);
        LevelSlice slice = cache.getWorldSlice();
        BlockPos min = renderContext.getOrigin().origin();
        BlockPos.MutableBlockPos blockPos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos modelOffset = new BlockPos.MutableBlockPos();
        TranslucentGeometryCollector collector = new TranslucentGeometryCollector();
        BlockRenderer blockRenderer = cache.getBlockRenderer();
        blockRenderer.prepare(buffers, slice, collector);
        for (int y = min.getY(); y < min.getY() + 16; y++) {
            if (cancellationToken.isCancelled()) return null;
            for (int z = min.getZ(); z < min.getZ() + 16; z++) {
                for (int x = min.getX(); x < min.getX() + 16; x++) {
                    BlockState blockState = slice.getBlockState(x, y, z);
                    blockPos.set(x, y, z);
                    modelOffset.set(x & 15, y & 15, z & 15);
                    if (blockState.getRenderShape() == RenderShape.MODEL)
                        blockRenderer.renderModel(cache.getBlockModels().get(blockState), blockState, blockPos, modelOffset);
                    // Opaque blocks are kept as positions in the output, unlike Sodium, which
                    // marks them on a visibility graph for occlusion.
                    if (blockState.isSolidRender()) output.opaque.add(blockPos.immutable());
                }
            }
        }
        // The output carries no meshes, unlike Sodium, which bakes the buffers' geometry into the
        // output it returns.
        return output;
    }
}

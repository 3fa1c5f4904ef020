// Stand-in for Minecraft's SectionCompiler: builds one section's block meshes by layer.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws every block whose render shape is MODEL into a per-layer buffer that is begun on first
 * use, builds each buffer into a mesh, and records solid-render positions. Unlike the game's
 * compiler, this stub renders no fluids, collects no block entities or visibility set, and ignores
 * the vertex sorting argument.
 */
public class SectionCompiler {
    private final BlockStateModelSet blockModelSet;
    private final BlockColors blockColors;
    private final boolean cutoutLeaves;

    public SectionCompiler(BlockStateModelSet blockModelSet, BlockColors blockColors, boolean cutoutLeaves) {
        this.blockModelSet = blockModelSet;
        this.blockColors = blockColors;
        this.cutoutLeaves = cutoutLeaves;
    }

    public Results compile(SectionPos sectionPos, RenderSectionRegion region, VertexSorting vertexSorting,
                           SectionBufferBuilderPack buffers) {
        Results results = new Results();
        BlockPos minPos = sectionPos.origin();
        BlockPos maxPos = minPos.offset(15, 15, 15);
        Map<ChunkSectionLayer, BufferBuilder> builders = new EnumMap<>(ChunkSectionLayer.class);
        for (BlockPos pos : BlockPos.betweenClosed(minPos, maxPos)) {
            BlockState state = region.getBlockState(pos);
            if (state.isSolidRender()) results.opaque.add(pos);
            if (state.getRenderShape() == RenderShape.MODEL) {
                BlockStateModelSet.draw(blockModelSet.get(state), state, pos,
                        pos.offset(-minPos.getX(), -minPos.getY(), -minPos.getZ()), region, blockColors,
                        layer -> getOrBeginLayer(builders, buffers, layer));
            }
        }
        for (Map.Entry<ChunkSectionLayer, BufferBuilder> entry : builders.entrySet()) {
            MeshData mesh = entry.getValue().build();
            if (mesh != null) results.renderedLayers.put(entry.getKey(), mesh);
        }
        return results;
    }


    private BufferBuilder getOrBeginLayer(Map<ChunkSectionLayer, BufferBuilder> builders,
                                          SectionBufferBuilderPack buffers, ChunkSectionLayer layer) {
        return builders.computeIfAbsent(layer, buffers::begin);
    }

    public static final class Results {
        public final Map<ChunkSectionLayer, MeshData> renderedLayers = new EnumMap<>(ChunkSectionLayer.class);
        /** Opaque blocks, which hide what lies behind them. */
        public final List<BlockPos> opaque = new ArrayList<>();
    }
}

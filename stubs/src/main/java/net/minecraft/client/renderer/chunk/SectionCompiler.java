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
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.block.BlockModelLighter;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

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
        RandomSource random = RandomSource.create(0L);
        BlockModelLighter lighter = new BlockModelLighter();
        List<BlockStateModelPart> parts = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(minPos, maxPos)) {
            BlockState state = region.getBlockState(pos);
            if (state.isSolidRender()) results.opaque.add(pos);
            if (state.getRenderShape() == RenderShape.MODEL) {
                Vec3 offset = state.getOffset(pos);
                parts.clear();
                random.setSeed(state.getSeed(pos));
                blockModelSet.get(state).collectParts(random, parts);
                for (BlockStateModelPart part : parts) {
                    List<BakedQuad> quads = new ArrayList<>(part.getQuads(null));
                    for (Direction face : Direction.values()) {
                        if (!culled(region, pos, face)) quads.addAll(part.getQuads(face));
                    }
                    for (BakedQuad quad : quads) {
                        BakedQuad.MaterialInfo material = quad.materialInfo();
                        ChunkSectionLayer layer = material.layer();
                        BlockTintSource tint = material.tintIndex() < 0 ? null : blockColors.getTintSource(state, material.tintIndex());
                        int color = tint == null ? -1 : 0xFF000000 | tint.colorInWorld(state, region, pos);
                        int light = lighter.getLightCoords(state, region, pos);
                        BufferBuilder builder = getOrBeginLayer(builders, buffers, layer);
                        for (int corner = 0; corner < 4; corner++) {
                            Vector3fc p = quad.position(corner);
                            long uv = quad.packedUV(corner);
                            builder.addVertex((float) (pos.getX() - minPos.getX() + p.x() + offset.x),
                                    (float) (pos.getY() - minPos.getY() + p.y() + offset.y),
                                    (float) (pos.getZ() - minPos.getZ() + p.z() + offset.z), color,
                                    UVPair.unpackU(uv), UVPair.unpackV(uv), 0, light,
                                    quad.direction().getStepX(), quad.direction().getStepY(), quad.direction().getStepZ());
                        }
                    }
                }
            }
        }
        for (Map.Entry<ChunkSectionLayer, BufferBuilder> entry : builders.entrySet()) {
            MeshData mesh = entry.getValue().build();
            if (mesh != null) results.renderedLayers.put(entry.getKey(), mesh);
        }
        return results;
    }

    /** A face against an opaque neighbour is culled, as the block renderer does. */
    private static boolean culled(RenderSectionRegion region, BlockPos pos, Direction face) {
        return region.getBlockState(pos.offset(face.getStepX(), face.getStepY(), face.getStepZ())).isSolidRender();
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

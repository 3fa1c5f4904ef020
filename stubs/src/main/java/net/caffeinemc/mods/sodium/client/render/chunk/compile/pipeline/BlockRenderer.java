// Stand-in for Sodium's BlockRenderer: renders block models in Sodium's meshing.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public class BlockRenderer {
    private final boolean cutoutLeaves;
    private final RandomSource random = RandomSource.create(0L);
    private final List<BlockStateModelPart> parts = new ArrayList<>();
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
        Vec3 offset = state.getOffset(pos);
        int light = level.getBrightness(LightLayer.SKY, pos) << 20 | level.getBrightness(LightLayer.BLOCK, pos) << 4;
        parts.clear();
        random.setSeed(state.getSeed(pos));
        model.collectParts(random, parts);
        for (BlockStateModelPart part : parts) {
            List<BakedQuad> quads = new ArrayList<>(part.getQuads(null));
            for (Direction face : Direction.values())
                if (!level.getBlockState(pos.offset(face.getStepX(), face.getStepY(), face.getStepZ())).isSolidRender())
                    quads.addAll(part.getQuads(face));
            for (BakedQuad quad : quads) {
                BakedQuad.MaterialInfo info = quad.materialInfo();
                BlockTintSource tint = info.tintIndex() < 0 ? null
                        : Minecraft.getInstance().getBlockColors().getTintSource(state, info.tintIndex());
                int color = tint == null ? -1 : 0xFF000000 | tint.colorInWorld(state, level, pos);
                Material material = DefaultMaterials.forChunkLayer(info.layer());
                VertexConsumer consumer = buffers.get(material).asFallbackVertexConsumer(material, collector);
                for (int corner = 0; corner < 4; corner++) {
                    Vector3fc p = quad.position(corner);
                    long uv = quad.packedUV(corner);
                    consumer.addVertex((float) (origin.getX() + p.x() + offset.x), (float) (origin.getY() + p.y() + offset.y),
                            (float) (origin.getZ() + p.z() + offset.z), color, UVPair.unpackU(uv), UVPair.unpackV(uv), 0, light,
                            quad.direction().getStepX(), quad.direction().getStepY(), quad.direction().getStepZ());
                }
            }
        }
    }
}

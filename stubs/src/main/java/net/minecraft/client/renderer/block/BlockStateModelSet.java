// Stand-in for Minecraft's BlockStateModelSet: a unit-cube model (plants: a cross) for every block.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Builds models in code rather than from resource-pack model files as the game does: each plant
 * gets two crossed quads, and every other block gets six unit faces that share one sixteenth-wide
 * atlas cell picked by its position in the block registry.
 */
public class BlockStateModelSet {
    /** Baked once per state, as the game bakes its models at resource load. */
    private final Map<BlockState, BlockStateModel> models = new ConcurrentHashMap<>();

    public BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, _ -> {
            BlockStateModelPart part = part(state);
            return (random, parts) -> parts.add(part);
        });
    }

    private static BlockStateModelPart part(BlockState state) {
        // Each block has its own sixteenth of the atlas, in registry order.
        int index = BuiltInRegistries.BLOCK.stream().toList().indexOf(state.getBlock());
        float u0 = index % 16 / 16.0F, v0 = index / 16 / 16.0F;
        boolean leaves = state.is(Blocks.OAK_LEAVES), plant = state.getBlock() instanceof VegetationBlock;
        ChunkSectionLayer layer = leaves || plant || state.is(Blocks.GLASS) ? ChunkSectionLayer.CUTOUT : ChunkSectionLayer.SOLID;
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        List<BakedQuad> unculled = new ArrayList<>();
        if (plant) {
            BakedQuad.MaterialInfo info = new BakedQuad.MaterialInfo(0, 0, layer);
            unculled.add(quad(new float[][]{{0, 0, 0}, {1, 0, 1}, {1, 1, 1}, {0, 1, 0}}, u0, v0, Direction.SOUTH, info));
            unculled.add(quad(new float[][]{{1, 0, 0}, {0, 0, 1}, {0, 1, 1}, {1, 1, 0}}, u0, v0, Direction.EAST, info));
        } else {
            for (Direction face : Direction.values()) {
                int tint = leaves || state.is(Blocks.GRASS_BLOCK) && face == Direction.UP ? 0 : -1;
                BakedQuad.MaterialInfo info = new BakedQuad.MaterialInfo(tint, 0, layer);
                culled.put(face, List.of(quad(corners(face), u0, v0, face, info)));
            }
        }
        return face -> face == null ? unculled : culled.getOrDefault(face, List.of());
    }

    /** The face's corners, counter-clockwise seen from outside. */
    private static float[][] corners(Direction face) {
        return switch (face) {
            case DOWN -> new float[][]{{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}};
            case UP -> new float[][]{{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
            case NORTH -> new float[][]{{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}};
            case SOUTH -> new float[][]{{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}};
            case WEST -> new float[][]{{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}};
            case EAST -> new float[][]{{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}};
        };
    }

    private static BakedQuad quad(float[][] corners, float u0, float v0, Direction direction, BakedQuad.MaterialInfo info) {
        float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        Vector3fc[] positions = new Vector3fc[4];
        long[] uvs = new long[4];
        for (int i = 0; i < 4; i++) {
            positions[i] = new Vector3f(corners[i][0], corners[i][1], corners[i][2]);
            uvs[i] = UVPair.pack(u0 + uv[i][0] / 16.0F, v0 + uv[i][1] / 16.0F);
        }
        return new BakedQuad(positions, uvs, direction, info);
    }

    /**
     * Draws the model of the block at pos, placed at {@code at} within its section and moved by its
     * offset, into each layer's consumer, as the block renderers of the game and of Sodium do. Faces
     * against an opaque neighbour are culled.
     */
    public static void draw(BlockStateModel model, BlockState state, BlockPos pos, BlockPos at, BlockAndTintGetter level,
                            BlockColors colors, Function<ChunkSectionLayer, ? extends VertexConsumer> layers) {
        Vec3 offset = state.getOffset(pos);
        int light = new BlockModelLighter().getLightCoords(state, level, pos);
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(state.getSeed(pos)), parts);
        for (BlockStateModelPart part : parts) {
            List<BakedQuad> quads = new ArrayList<>(part.getQuads(null));
            // Culling here only asks whether the neighbour is a full solid render, unlike the
            // game, which compares the occlusion shapes of the two touching faces.
            for (Direction face : Direction.values())
                if (!level.getBlockState(pos.offset(face.getStepX(), face.getStepY(), face.getStepZ())).isSolidRender())
                    quads.addAll(part.getQuads(face));
            for (BakedQuad quad : quads) {
                BakedQuad.MaterialInfo material = quad.materialInfo();
                BlockTintSource tint = material.tintIndex() < 0 ? null : colors.getTintSource(state, material.tintIndex());
                int color = tint == null ? -1 : 0xFF000000 | tint.colorInWorld(state, level, pos);
                VertexConsumer consumer = layers.apply(material.layer());
                // Every corner of every quad gets the same light value and the same white or tint
                // colour, with no per-face shading or ambient occlusion, which the game's block
                // renderer applies.
                for (int corner = 0; corner < 4; corner++) {
                    Vector3fc p = quad.position(corner);
                    long uv = quad.packedUV(corner);
                    consumer.addVertex((float) (at.getX() + p.x() + offset.x), (float) (at.getY() + p.y() + offset.y),
                            (float) (at.getZ() + p.z() + offset.z), color, UVPair.unpackU(uv), UVPair.unpackV(uv), 0, light,
                            quad.direction().getStepX(), quad.direction().getStepY(), quad.direction().getStepZ());
                }
            }
        }
    }
}

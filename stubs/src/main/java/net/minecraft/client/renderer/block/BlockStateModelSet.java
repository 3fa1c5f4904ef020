// Stand-in for Minecraft's BlockStateModelSet: a unit-cube model (plants: a cross) for every block.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class BlockStateModelSet {
    public BlockStateModel get(BlockState state) {
        BlockStateModelPart part = part(state);
        return (random, parts) -> parts.add(part);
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
}

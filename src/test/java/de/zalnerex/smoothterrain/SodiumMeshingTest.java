/*
 * Runs Sodium's meshing task over one section of a small level, a dirt floor with a rounded bump
 * on it, and inspects the quads left in the build buffers. Each test builds the level with hill
 * and clones the section's neighbourhood through LevelSlice.prepare. It then executes
 * ChunkBuilderMeshingTask against a fresh ChunkBuildContext and reads the quads, grouped by pass
 * and facing, through vertices. The second test writes Iris block ids into the shared
 * WorldRenderingSettings, which reset clears after every test.
 */
package de.zalnerex.smoothterrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder.Vertex;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSectionCache;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Sodium meshes section (0, 4, 0), which starts at y 64, under the stand-in launcher's mixins. */
class SodiumMeshingTest {
    /**
     * Section y 4 spans block y 64 to 79, so block (8, 65, 8) has local coordinates 8, 1, 8, and
     * the top of a cube at y 65 lies at local y 2.
     */
    private static final SectionPos SECTION = new SectionPos(0, 4, 0);

    @AfterEach
    void reset() {
        // Drops the ids set by irisContextOnSodiumVertices, so later tests mesh without them.
        WorldRenderingSettings.INSTANCE.setBlockStateIds(null);
    }

    @Test
    void sodiumMeshesSmoothHill() {
        Level level = hill(Blocks.GRASS_BLOCK);
        BlockPos plant = new BlockPos(8, 66, 8);
        level.setBlock(plant, Blocks.SHORT_GRASS.defaultBlockState(), 0);
        ChunkRenderContext context = LevelSlice.prepare(level, SECTION, new ClonedChunkSectionCache());
        // The slice reaches five blocks past the section on every side: x and z 0..15 widen to
        // -5..20, and y 64..79 widens to 59..84.
        assertEquals(new BoundingBox(-5, 59, -5, 20, 84, 20), context.getVolume());
        ChunkBuildContext build = new ChunkBuildContext(level, false);
        ChunkBuildOutput output = new ChunkBuilderMeshingTask(context).execute(build, () -> false);

        var solid = build.buffers.get(DefaultMaterials.SOLID).quads;
        // Sloped quads come only from the smooth mesh.
        assertTrue(solid.containsKey(ModelQuadFacing.UNASSIGNED));
        // The grass cube's top would lie at y 2 of the section; the rounded hill stays below it.
        assertTrue(vertices(solid).allMatch(v -> v.y < 2));
        // The rounded bump does not fill its cube, so it must not be listed among the blocks that
        // hide what lies behind them.
        assertFalse(output.opaque.contains(new BlockPos(8, 65, 8)));
        // The plant, rooted at y 2, sinks onto the rounded top; the offsets end with the task.
        double bottom = vertices(build.buffers.get(DefaultMaterials.CUTOUT).quads).mapToDouble(v -> v.y).min().orElseThrow();
        // The plant's base would sit at local y 2 (block 66 minus 64); above 1.5 means it sank
        // less than half a block, below 1.99 means it sank at all.
        assertTrue(bottom > 1.5 && bottom < 1.99, "plant bottom " + bottom);
        assertEquals(0, TerrainPlantOffsets.offset(plant));
    }

    @Test
    void irisContextOnSodiumVertices() {
        Level level = hill(Blocks.MAGMA_BLOCK);
        level.setBlock(new BlockPos(3, 65, 3), Blocks.CHEST.defaultBlockState(), 0);
        var ids = new Object2IntOpenHashMap<BlockState>();
        ids.put(Blocks.DIRT.defaultBlockState(), 5);
        ids.put(Blocks.MAGMA_BLOCK.defaultBlockState(), 7);
        // Set before execute, so the ids are in place while the task writes its vertices.
        WorldRenderingSettings.INSTANCE.setBlockStateIds(ids);
        ChunkBuildContext build = new ChunkBuildContext(level, false);
        new ChunkBuilderMeshingTask(LevelSlice.prepare(level, SECTION, new ClonedChunkSectionCache()))
                .execute(build, () -> false);

        List<Vertex> solid = vertices(build.buffers.get(DefaultMaterials.SOLID).quads).toList();
        List<Vertex> magma = solid.stream().filter(v -> v.blockId == 7).toList();
        assertFalse(magma.isEmpty());
        // Each magma vertex of the smooth mesh carries the bump's local cell 8, 1, 8 (block y 65
        // minus 64) and a fluid value of 0.
        assertTrue(magma.stream().allMatch(v -> v.emission == 3 && v.fluid == 0
                && v.localX == 8 && v.localY == 1 && v.localZ == 8));
        // Only the chest's cube, drawn after the smooth mesh, reaches y 2 of the section.
        List<Vertex> chest = solid.stream().filter(v -> v.y == 2).toList();
        assertFalse(chest.isEmpty());
        // The chest has no entry in the id map, so its vertices carry -1.
        assertTrue(chest.stream().allMatch(v -> v.blockId == -1));
    }

    /** A dirt floor at y 64, reaching past the slice, with the bump on it at (8, 65, 8). */
    private static Level hill(Block bump) {
        TerrainConfig.refreshRegistry();
        Level level = new Level();
        // x and z from -6 to 21 cover the slice's -5..20 with one block to spare on each side.
        for (int x = -6; x < 22; x++)
            for (int z = -6; z < 22; z++) level.setBlock(new BlockPos(x, 64, z), Blocks.DIRT.defaultBlockState(), 0);
        level.setBlock(new BlockPos(8, 65, 8), bump.defaultBlockState(), 0);
        return level;
    }

    private static Stream<Vertex> vertices(Map<ModelQuadFacing, List<Vertex[]>> quads) {
        // Flattens facing to quads to vertices, so each pushed quad contributes its four vertices.
        return quads.values().stream().flatMap(List::stream).flatMap(Arrays::stream);
    }
}

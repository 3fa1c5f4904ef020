/*
 * Compiles section (0, 0, 0) of a client level through SectionCompiler, or draws a block outline,
 * and checks the resulting vertices: rounded terrain replacing cubes, snow layers as covers,
 * still-water shores, plants on the rounded surface, the layer leaves go to, and the outline's
 * shape. Tests build terrain with ground() and fill(), compile with compile(), take one layer's
 * mesh with vertices() and measure it with in(), top(), wall(), textured() and surface(). Config
 * is loaded from an empty temporary folder before each test.
 */
package de.zalnerex.smoothterrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Section compiles and outlines as the game runs them, through the mixins. */
class SectionRenderTest {
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState SNOW = Blocks.SNOW.defaultBlockState();
    private static final ChunkSectionLayer SOLID = ChunkSectionLayer.SOLID, CUTOUT = ChunkSectionLayer.CUTOUT;

    @TempDir Path dir;
    /**
     * Read when the instance is built, before defaults() changes the property.
     */
    private final String configDir = System.getProperty("fabric.configDir");

    @BeforeEach
    void defaults() {
        System.setProperty("fabric.configDir", dir.toString());
        TerrainConfig.load();
    }

    @AfterEach
    void reset() {
        // Settings a test saved sit in dir itself, so loading from dir/defaults, which nothing
        // here writes, brings back the defaults before the property is restored.
        System.setProperty("fabric.configDir", dir.resolve("defaults").toString());
        TerrainConfig.load();
        System.setProperty("fabric.configDir", configDir);
        // Cleared because outlineFollowsTheRoundedBoundary sets the game's level.
        Minecraft.getInstance().level = null;
    }

    @Test
    void hillIsRoundedAndReplacesItsCubes() {
        ClientLevel level = ground();
        // A dirt hill, x and z 6..9, y 4..5, on ground whose top is at y 4.
        fill(level, 6, 4, 9, 5, Blocks.DIRT.defaultBlockState());
        level.setBlock(new BlockPos(2, 4, 2), Blocks.BRICKS.defaultBlockState(), 0);
        List<Vertex> smooth = vertices(compile(level, false), SOLID);
        TerrainConfig.enabled = false;
        List<Vertex> off = vertices(compile(level, false), SOLID);
        TerrainConfig.enabled = true;
        // Rounding 0 with the feature on must draw exactly what the feature off draws.
        TerrainConfig.rounding = 0;
        assertEquals(off, vertices(compile(level, false), SOLID));
        // Without rounding every vertex has whole coordinates; with it, some do not.
        assertTrue(off.stream().allMatch(SectionRenderTest::onGrid));
        assertFalse(smooth.stream().allMatch(SectionRenderTest::onGrid));
        // Of the plain cubes only the bricks' five open faces are still drawn.
        List<Vertex> kept = new ArrayList<>(off);
        // Keeps only the off-mesh vertices that also occur in the rounded mesh.
        kept.retainAll(smooth);
        // 20 is 5 faces × 4 vertices; the brick's bottom face rests on stone and is not drawn.
        assertEquals(20, kept.size());
        assertEquals(in(kept, 2, 4, 2), kept);

        // A section inside solid terrain draws nothing and stays opaque.
        TerrainConfig.rounding = 0.25;
        // Stone now fills x and z -6..21 up to y 21: the whole section and 6 blocks around it.
        fill(level, -6, -6, 21, 21, STONE);
        SectionCompiler.Results enclosed = compile(level, false);
        // 4096 = 16 × 16 × 16, so below every cell of the section counts as opaque.
        assertTrue(enclosed.renderedLayers.isEmpty());
        assertEquals(4096, enclosed.opaque.size());
    }

    @Test
    void snowLayersBecomeCovers() {
        ClientLevel level = ground();
        // At 1/8 block per layer, four layers reach 4.5, two reach 4.25 and eight reach 5.0.
        level.setBlock(new BlockPos(10, 4, 8), SNOW.setValue(SnowLayerBlock.LAYERS, 4), 0);
        level.setBlock(new BlockPos(10, 4, 9), SNOW.setValue(SnowLayerBlock.LAYERS, 2), 0);
        level.setBlock(new BlockPos(12, 4, 12), SNOW.setValue(SnowLayerBlock.LAYERS, 8), 0);
        // A snowed-over step, whose rounded side turns snowy.
        fill(level, -6, 4, 5, 4, STONE);
        fill(level, -6, 5, 5, 5, SNOW);
        List<Vertex> solid = vertices(compile(level, false), SOLID);
        assertEquals(4.5F, top(in(solid, 10, 4, 8)));
        // Walls run down to the bare ground and to the lower layer beside.
        assertTrue(wall(solid, 4.5F, 4.0F, v -> v.x() == 10 && v.z() >= 8 && v.z() <= 9));
        // z = 9 is the border between the four- and two-layer cells, so the quad spans 4.5 down to
        // 4.25.
        assertTrue(wall(solid, 4.5F, 4.25F, v -> v.z() == 9 && v.x() >= 10 && v.x() <= 11));
        // A full snow keeps its cube.
        assertEquals(5.0F, top(in(solid, 12, 4, 12)));
        Predicate<Vertex> snowy = textured(Blocks.SNOW_BLOCK);
        // A snow-textured vertex at x 6..7, z below 5 and y under 4.5 lies past the step's x = 6
        // face, below its snow, on the step's rounded side.
        assertTrue(solid.stream().anyMatch(v -> snowy.test(v) && v.x() > 6 && v.x() < 7 && v.z() < 5 && v.y() < 4.5F));
        // Under a block the cover keeps the snow's own light, since no light lives in an opaque cell.
        level.setBlock(new BlockPos(10, 5, 9), Blocks.BRICKS.defaultBlockState(), 0);
        // This region reports light 0 in solid-render cells and 15 elsewhere, so a zero on the
        // cover would mean it took light from the bricks' cell.
        RenderSectionRegion lit = new RenderSectionRegion(level) {
            @Override
            public int getBrightness(LightLayer layer, BlockPos pos) { return getBlockState(pos).isSolidRender() ? 0 : 15; }
        };
        // Vertices at y 4.25 in cell (10, 4, 9) are the two-layer cover's top.
        assertTrue(in(vertices(compile(lit, false), SOLID), 10, 4, 9).stream().filter(v -> v.y() == 4.25F)
                .allMatch(v -> v.light() != 0));

        // With the third appearance flag off, no vertex has the snow texture and the four-layer
        // cell reaches 5.0 instead of 4.5.
        TerrainConfig.saveSettings(0.25, true, new TerrainConfig.Appearance(false, false, false, true, true), false);
        solid = vertices(compile(level, false), SOLID);
        assertTrue(solid.stream().noneMatch(snowy));
        assertEquals(5.0F, top(in(solid, 10, 4, 8)));
    }

    @Test
    void stillWaterGetsShoresAndSubmergedCovers() {
        ClientLevel level = ground();
        // Water replaces the stone at y = 3, so the ground top is at 3 and the water cell spans
        // 3..4.
        fill(level, -6, 3, 21, 3, Blocks.WATER.defaultBlockState());
        level.setBlock(new BlockPos(11, 3, 8), STONE, 0);
        List<Vertex> water = vertices(compile(level, false), ChunkSectionLayer.TRANSLUCENT);
        // Still water's surface is 8/9 of a block above y 3, lowered by 0.001: about 3.8879.
        float height = (float) (3 + 8 / 9.0 - 0.001);
        // Every translucent vertex lies on that flat surface and samples one 1/16-wide atlas
        // square starting at (0.5, 0.5).
        assertTrue(water.stream().allMatch(v -> Math.abs(v.y() - height) < 1.0E-5
                && v.u() >= 0.5F && v.u() <= 0.5625F && v.v() >= 0.5F && v.v() <= 0.5625F));
        // Shore strips reach the bank's block border; the cover lies over the sunken middle.
        assertTrue(water.stream().anyMatch(v -> v.x() == 12 && v.z() > 8.2 && v.z() < 8.8));
        // Within 0.25 of the stone's centre (11.5, 8.5) on both x and z.
        assertTrue(water.stream().anyMatch(v -> Math.abs(v.x() - 11.5) < 0.25 && Math.abs(v.z() - 8.5) < 0.25));

        // With the fourth appearance flag off, the translucent layer has no mesh.
        TerrainConfig.saveSettings(0.25, true, new TerrainConfig.Appearance(false, false, true, false, true), false);
        assertNull(compile(level, false).renderedLayers.get(ChunkSectionLayer.TRANSLUCENT));
    }

    @Test
    void plantSitsOnTheRoundedSurface() {
        ClientLevel level = ground();
        level.setBlock(new BlockPos(8, 4, 8), STONE, 0);
        level.setBlock(new BlockPos(8, 5, 8), Blocks.SHORT_GRASS.defaultBlockState(), 0);
        SectionCompiler.Results results = compile(level, false);
        List<Vertex> plant = vertices(results, CUTOUT);
        // The plant's mean x and z give a point beneath it; its lowest vertex is its base.
        double x = plant.stream().mapToDouble(Vertex::x).average().orElseThrow();
        double z = plant.stream().mapToDouble(Vertex::z).average().orElseThrow();
        double base = plant.stream().mapToDouble(Vertex::y).min().orElseThrow();
        // Below the cube top at 5, so the plant has moved down onto the rounding.
        assertTrue(base < 4.999);
        // The base must match the solid surface height at that point, within 1e-4.
        assertEquals(surface(vertices(results, SOLID), x, z), base, 1.0E-4);
    }

    @Test
    void leavesGoToTheSolidLayerUnlessCutout() {
        // The first appearance flag turns on smooth leaves; the cutoutLeaves argument then picks
        // their layer.
        TerrainConfig.saveSettings(0.25, true, new TerrainConfig.Appearance(true, false, true, true, true), false);
        ClientLevel level = ground();
        fill(level, 6, 4, 8, 6, Blocks.OAK_LEAVES.defaultBlockState());
        Predicate<Vertex> leaf = textured(Blocks.OAK_LEAVES);
        // One level compiled twice, with cutoutLeaves off and on.
        SectionCompiler.Results solid = compile(level, false), cutout = compile(level, true);
        assertTrue(vertices(solid, SOLID).stream().anyMatch(leaf));
        assertTrue(vertices(solid, CUTOUT).isEmpty());
        assertTrue(vertices(cutout, CUTOUT).stream().anyMatch(leaf));
        assertTrue(vertices(cutout, SOLID).stream().noneMatch(leaf));
    }

    @Test
    void outlineFollowsTheRoundedBoundary() {
        ClientLevel level = ground();
        level.setBlock(new BlockPos(8, 4, 8), STONE, 0);
        level.setBlock(new BlockPos(3, 4, 3), Blocks.BRICKS.defaultBlockState(), 0);
        // Set so the outline drawing reads these blocks; reset() clears it.
        Minecraft.getInstance().level = level;
        List<Vertex> box = outline(new BlockPos(3, 4, 3)), rounded = outline(new BlockPos(8, 4, 8));
        // A cube outline has 12 edges with 2 vertices each, 24 in all.
        assertEquals(24, box.size());
        // The foot of the lone block: one closed loop, each corner shared by two edges, and no box.
        assertEquals(16, rounded.size());
        assertTrue(rounded.stream().allMatch(v -> Collections.frequency(rounded, v) == 2));
        assertTrue(Collections.disjoint(rounded, box));
    }

    private static ClientLevel ground() {
        ClientLevel level = new ClientLevel();
        // Stone x and z -6..21, y -6..3: the 16-block section plus 6 blocks around it, with the
        // top at y 4.
        fill(level, -6, -6, 21, 3, STONE);
        return level;
    }

    /** Fills x and z from..to, y bottom..top. */
    private static void fill(ClientLevel level, int from, int bottom, int to, int top, BlockState state) {
        // The same bounds apply on x and z; betweenClosed includes both ends.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(from, bottom, from), new BlockPos(to, top, to)))
            level.setBlock(pos, state, 0);
    }

    private static SectionCompiler.Results compile(ClientLevel level, boolean cutoutLeaves) {
        return compile(new RenderSectionRegion(level), cutoutLeaves);
    }

    private static SectionCompiler.Results compile(RenderSectionRegion region, boolean cutoutLeaves) {
        Minecraft game = Minecraft.getInstance();
        // Each call compiles section (0, 0, 0), blocks 0..15 on every axis, into a fresh buffer
        // pack, sorted by distance to the origin.
        return new SectionCompiler(game.getModelManager().getBlockStateModelSet(), game.getBlockColors(), cutoutLeaves)
                .compile(new SectionPos(0, 0, 0), region, VertexSorting.DISTANCE_TO_ORIGIN, new SectionBufferBuilderPack());
    }

    private static List<Vertex> vertices(SectionCompiler.Results results, ChunkSectionLayer layer) {
        MeshData mesh = results.renderedLayers.get(layer);
        // A layer that drew nothing has no mesh, so it reads as an empty list.
        return mesh == null ? List.of() : mesh.vertices();
    }

    private static boolean onGrid(Vertex v) {
        // % 1 is 0 only for whole-number floats.
        return v.x() % 1 == 0 && v.y() % 1 == 0 && v.z() % 1 == 0;
    }

    private static List<Vertex> in(List<Vertex> vertices, int x, int y, int z) {
        // Bounds are inclusive, so vertices on the cell's faces count, including a neighbour's
        // touching face.
        return vertices.stream().filter(v -> v.x() >= x && v.x() <= x + 1 && v.y() >= y && v.y() <= y + 1
                && v.z() >= z && v.z() <= z + 1).toList();
    }

    private static float top(List<Vertex> vertices) {
        return vertices.stream().map(Vertex::y).max(Float::compare).orElseThrow();
    }

    /** Whether one quad on the edge reaches both heights. */
    private static boolean wall(List<Vertex> vertices, float high, float low, Predicate<Vertex> edge) {
        // Meshes hold four vertices per quad; i + 3 < size skips any partial group at the end.
        for (int i = 0; i + 3 < vertices.size(); i += 4) {
            List<Vertex> quad = vertices.subList(i, i + 4);
            List<Float> ys = quad.stream().map(Vertex::y).toList();
            // Heights are compared exactly, so high and low must equal the floats written.
            if (quad.stream().allMatch(edge) && ys.contains(high) && ys.contains(low)) return true;
        }
        return false;
    }

    /** Whether a vertex samples inside the block's own square of the atlas. */
    private static Predicate<Vertex> textured(Block block) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        // Takes the default state's first model part, and below, the first corner of its first
        // up-facing quad.
        Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(block.defaultBlockState())
                .collectParts(RandomSource.create(0L), parts);
        long uv = parts.getFirst().getQuads(Direction.UP).getFirst().packedUV(0);
        float u = UVPair.unpackU(uv), v = UVPair.unpackV(uv);
        // Strict on all four sides, so a vertex exactly on the square's edge does not count.
        return vertex -> vertex.u() > u && vertex.u() < u + 0.0625F && vertex.v() > v && vertex.v() < v + 0.0625F;
    }

    /** The highest drawn triangle above (x, z). */
    private static double surface(List<Vertex> vertices, double x, double z) {
        double best = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < vertices.size(); i += 4)
            for (int t = 1; t <= 2; t++) {
                Vertex a = vertices.get(i), b = vertices.get(i + t), c = vertices.get(i + t + 1);
                // d is twice the signed area in the x-z plane; u and w are the barycentric weights
                // of a and b at (x, z).
                double d = (b.z() - c.z()) * (a.x() - c.x()) + (c.x() - b.x()) * (a.z() - c.z());
                double u = ((b.z() - c.z()) * (x - c.x()) + (c.x() - b.x()) * (z - c.z())) / d;
                double w = ((c.z() - a.z()) * (x - c.x()) + (a.x() - c.x()) * (z - c.z())) / d;
                // A vertical triangle has d near 0 and is skipped; the tolerances let a point on a
                // shared edge count for either triangle.
                if (Math.abs(d) > 1.0E-9 && u >= -1.0E-6 && w >= -1.0E-6 && u + w <= 1 + 1.0E-6)
                    best = Math.max(best, u * a.y() + w * b.y() + (1 - u - w) * c.y());
            }
        // Negative infinity if no triangle lies over (x, z).
        return best;
    }

    private static List<Vertex> outline(BlockPos pos) {
        BufferBuilder lines = new BufferBuilder();
        // Every submitted renderer draws into this one BufferBuilder, so it ends up holding the
        // whole outline.
        SubmitNodeCollector collector = (pose, type, renderer) -> renderer.render(pose.last(), lines);
        new LevelRenderer().submitHitOutline(new PoseStack(), collector, RenderType.LINES,
                new BlockOutlineRenderState(pos), 0xFF000000, 2.0F, false);
        return lines.build().vertices();
    }
}

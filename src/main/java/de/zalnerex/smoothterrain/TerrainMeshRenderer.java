/*
 * Builds a smoothed surface mesh for one 16×16×16 chunk section and writes it into the vertex
 * buffers for each section layer. render opens a bake scope and hands off to renderScoped.
 * renderScoped first scans the section plus a one-block border through a cached state view. That
 * scan finds whether anything can be visible, gathers plant offsets, records a box of smoothable
 * cells per render group and notes snow cells at the bottom edge. Each group's box then goes
 * through SurfaceMesh, and the quads stream through WorldUV into one sink that applies the block
 * model's textures, tint and light, with snow covers and water shore quads added.
 * TerrainPlantOffsets is started before the scan and must be closed by finish, enclose or end on
 * every path.
 */
package de.zalnerex.smoothterrain;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockModelLighter;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GrassBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.joml.Vector3fc;

public final class TerrainMeshRenderer {
    /**
     * Every config read during the bake happens inside this scope, so the whole section compiles
     * against one set of bake values; the scope closes whether renderScoped returns or throws.
     */
    public static void render(
            SectionPos sectionPos,
            BlockAndTintGetter level,
            BlockStateModelSet models,
            BlockColors blockColors,
            boolean cutoutLeaves,
            Function<ChunkSectionLayer, ? extends VertexConsumer> buffers
    ) {
        try (TerrainConfig.BakeScope scope = TerrainConfig.openBake()) {
            try {
                renderScoped(sectionPos, level, models, blockColors, cutoutLeaves, buffers);
            } catch (RuntimeException | Error throwable) {
                // renderScoped closes plant-offset collection only through finish or enclose on
                // its normal paths, so a throw would leave it open; end() closes it here before
                // the throwable is rethrown unchanged.
                TerrainPlantOffsets.end();
                throw throwable;
            }
        }
    }

    private static void renderScoped(
            SectionPos sectionPos,
            BlockAndTintGetter level,
            BlockStateModelSet models,
            BlockColors blockColors,
            boolean cutoutLeaves,
            Function<ChunkSectionLayer, ? extends VertexConsumer> buffers
    ) {
            // This check comes before TerrainPlantOffsets.start, so no collection is opened.
            // replacesCube makes the same check, so in this case the cubes are drawn as usual and
            // this method adds nothing.
            if (!TerrainConfig.bakeEnabled() || TerrainConfig.bakeRounding() == 0.0) {
                return;
            }

            BlockPos origin = sectionPos.origin();
            ShaderContexts contexts = ShaderContexts.capture(origin);
            // A new cache for each call; the lookups below may hit the same cells many times, and
            // each one is fetched from the level only once.
            SectionStates states = new SectionStates(level, origin);

            // Stays true only if every one of the 18×18×18 = 5832 scanned cells is solid-render
            // and counts as volume.
            boolean filled = true;
            Bounds[] visualBounds = {new Bounds(), new Bounds(), new Bounds()};
            Bounds snowInteriorBounds = new Bounds();
            TerrainPlantOffsets.start();

            TerrainPlantOffsets.States plantStates = states::get;
            // x is the innermost loop, which matches the SectionStates index layout, where x
            // changes fastest.
            for (int z = -1; z <= 16; z++) {
                for (int y = -1; y <= 16; y++) {
                    for (int x = -1; x <= 16; x++) {
                        BlockState state = states.get(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                        // This test runs before the negative-offset skip, so border cells on every
                        // side count toward filled too.
                        if (filled && (!state.isSolidRender() || !TerrainConfig.volume(state))) {
                            filled = false;
                        }
                        // Cells at offset -1 only feed the filled test. Cells at offset 16 pass
                        // this line, but each later branch needs x, y and z below 16 (y == 0 for
                        // snow), so they also only affect filled.
                        if (x < 0 || y < 0 || z < 0) continue;
                        if (x < 16 && y < 16 && z < 16) {
                            TerrainPlantOffsets.collect(origin.getX() + x, origin.getY() + y, origin.getZ() + z, state, plantStates);
                        }
                        // A replaced snow layer in the bottom row covers the block below, which
                        // lies in the section beneath. So the box is taken at y = -1, e.g. x=4,
                        // z=7 gives X -1..4 wait; no: X 3..4, Y -1..-1, Z 6..7.
                        if (x < 16 && y == 0 && z < 16 && state.getBlock() instanceof SnowLayerBlock
                                && TerrainPlantOffsets.replacesSnow(new BlockPos(origin.getX() + x, origin.getY(), origin.getZ() + z))) {
                            snowInteriorBounds.include(x, -1, z);
                        }
                        if (x < 16 && y < 16 && z < 16 && TerrainConfig.smooth(state)) {
                            // renderGroup picks one of the three per-group boxes; the box grows to
                            // take in the cell and one cell on its lower side.
                            visualBounds[TerrainConfig.renderGroup(state)].include(x, y, z);
                        }
                    }
                }
            }
            // Section and its one-block border are fully solid: nothing can be visible.
            if (filled) {
                // Nothing inside can be seen, so no mesh is built, and enclose closes the plant
                // collection instead of finish.
                TerrainPlantOffsets.enclose();
                return;
            }

            // Model parts are cached per source cell, because a cell can emit several faces.
            // Templates are keyed by quad identity, so each baked quad's UV mapping is built only
            // once.
            Map<SurfaceMesh.Cell, List<BlockStateModelPart>> parts = new HashMap<>();
            Map<BakedQuad, Template> templates = new IdentityHashMap<>();
            BlockModelLighter lighter = new BlockModelLighter();
            FluidStateModelSet fluids = Minecraft.getInstance().getModelManager().getFluidStateModelSet();
            // The fixed seed is replaced per cell with the state's positional seed before parts
            // are collected, so the variant chosen matches the world position.
            RandomSource random = RandomSource.create(0L);
            // FaceLayers is a mutable holder because the lambda below cannot reassign a local. It
            // caches the layers for the most recent (source, axis, sign), so consecutive
            // rectangles of one face reuse them.
            FaceLayers current = new FaceLayers();

            WorldUV.Sink emit = (quad, projection, cellU, cellV) -> {
                if (!quad.source().equals(current.source) || quad.axis() != current.axis || quad.sign() != current.sign) {
                    current.source = quad.source();
                    current.axis = quad.axis();
                    current.sign = quad.sign();
                    SurfaceMesh.Cell source = quad.source();
                    BlockPos pos = new BlockPos(source.x(), source.y(), source.z());
                    BlockState state = states.get(source.x(), source.y(), source.z());
                    // A cell that is neither smooth nor a drawn snow layer gets an empty layer
                    // list, so this rectangle and any later ones with the same key draw nothing.
                    if (!TerrainConfig.smooth(state) && (!TerrainConfig.appearance().snow() || !(state.getBlock() instanceof SnowLayerBlock))) {
                        current.layers = List.of();
                        return;
                    }
                    // Snow layers are textured with the full snow block's model.
                    if (state.getBlock() instanceof SnowLayerBlock) {
                        state = Blocks.SNOW_BLOCK.defaultBlockState();
                    }
                    BlockState modelState = state;
                    // Axis 0, 1, 2 are x, y, z. A positive sign picks EAST, UP or SOUTH and a
                    // negative sign the opposite face.
                    Direction direction = switch (quad.axis()) {
                        case 0 -> quad.sign() > 0 ? Direction.EAST : Direction.WEST;
                        case 1 -> quad.sign() > 0 ? Direction.UP : Direction.DOWN;
                        default -> quad.sign() > 0 ? Direction.SOUTH : Direction.NORTH;
                    };
                    List<BlockStateModelPart> modelParts = parts.computeIfAbsent(source, _ -> {
                        List<BlockStateModelPart> result = new ArrayList<>();
                        random.setSeed(modelState.getSeed(pos));
                        models.get(modelState).collectParts(random, result);
                        return result;
                    });
                    // Light is normally sampled from the cell the face looks into, not from the
                    // solid source cell.
                    SurfaceMesh.Cell lightCell = quad.outside();
                    BlockPos lightPos = new BlockPos(lightCell.x(), lightCell.y(), lightCell.z());
                    // A snow layer whose outside neighbour is solid would take that neighbour's
                    // light, so the light is read from the snow's own cell instead.
                    if (states.get(source.x(), source.y(), source.z()).getBlock() instanceof SnowLayerBlock
                            && level.getBlockState(lightPos).isSolidRender()) {
                        lightPos = pos;
                    }
                    // Packed light keeps block light in the low 16 bits and sky light in the high
                    // bits; both halves are reused below.
                    int fallbackLight = lighter.getLightCoords(level.getBlockState(lightPos), level, lightPos);
                    List<Layer> layers = new ArrayList<>();
                    for (BlockStateModelPart part : modelParts) {
                        // On non-snowy grass, side faces (axis 0 or 2) take the UP face's quads
                        // and are mapped as an up-facing face, so slopes show the grass top.
                        boolean grassTop = TerrainConfig.appearance().grass() && modelState.is(Blocks.GRASS_BLOCK) && quad.axis() != 1 && !modelState.getValue(GrassBlock.SNOWY);
                        Direction cullFace = grassTop ? Direction.UP : direction;
                        // Gathers the quads culled to this direction plus unculled quads whose own
                        // direction matches.
                        List<BakedQuad> candidates = new ArrayList<>(part.getQuads(cullFace));
                        for (BakedQuad candidate : part.getQuads(null)) {
                            if (candidate.direction() == cullFace) candidates.add(candidate);
                        }
                        for (BakedQuad modelQuad : candidates) {
                            BakedQuad.MaterialInfo material = modelQuad.materialInfo();
                            Template template = templates.computeIfAbsent(modelQuad, key -> new Template(
                                    key,
                                    mapping(key, grassTop ? 1 : quad.axis(), grassTop ? 1 : quad.sign())
                            ));
                            // A negative tint index means no tint. The base tint is then -1, which
                            // is opaque white, so only the shade scales the color.
                            BlockTintSource tintSource = material.tintIndex() < 0 ? null : blockColors.getTintSource(modelState, material.tintIndex());
                            int baseTint = tintSource == null ? -1 : ARGB.opaque(tintSource.colorInWorld(modelState, level, pos));
                            // Shifting by 4 puts the emission on the packed block-light scale,
                            // e.g. emission 15 becomes 240. The brighter of that and the sampled
                            // block light is kept, and sky light is left as sampled.
                            int emission = material.lightEmission() << 4;
                            int blockLight = Math.max(fallbackLight & 0xFFFF, emission);
                            // Leaf models go to the SOLID layer when cutout leaves are off; every
                            // other quad uses the layer its material asks for.
                            ChunkSectionLayer targetLayer = TerrainConfig.leaves(modelState) && !cutoutLeaves ? ChunkSectionLayer.SOLID : material.layer();
                            // The layer keeps the cell's real state, e.g. the snow layer rather
                            // than the snow block, for the shader context.
                            layers.add(new Layer(template, buffers.apply(targetLayer), baseTint, (fallbackLight & ~0xFFFF) | blockLight, states.get(source.x(), source.y(), source.z())));
                        }
                    }
                    current.layers = layers;
                }
                for (Layer layer : current.layers) {
                    try {
                        contexts.begin(layer.buffer, layer.state, quad.source(), false);
                        for (int corner = 0; corner < 4; corner++) {
                            SurfaceMesh.Point point = quad.point(corner);
                            SurfaceMesh.Vector position = point.position();
                            SurfaceMesh.Vector normal = point.normal();
                            // A directional shade from the vertex normal: up (0,1,0) gives 0.92,
                            // down 0.52, east 0.80, west 0.64, south 0.68, north 0.76, and the
                            // result is clamped to 0.45–1.0.
                            float shade = (float) (0.72 + 0.20 * normal.y() + 0.08 * normal.x() - 0.04 * normal.z());
                            int color = ARGB.scaleRGB(layer.tint, Math.clamp(shade, 0.45F, 1.0F));
                            // Positions are written relative to the section origin. The UVs come
                            // from the template's FaceUV, read at the point's projected s and t,
                            // so the model texture follows the curved surface.
                            layer.buffer.addVertex((float) (position.x() - origin.getX()), (float) (position.y() - origin.getY()), (float) (position.z() - origin.getZ()),
                                    color, layer.template.uv.u(WorldUV.s(position, projection, quad.sign(), cellU, cellV), WorldUV.t(position, projection, quad.sign(), cellU, cellV)),
                                    layer.template.uv.v(WorldUV.s(position, projection, quad.sign(), cellU, cellV), WorldUV.t(position, projection, quad.sign(), cellU, cellV)), 0, layer.light, (float) normal.x(), (float) normal.y(), (float) normal.z());
                        }
                    } finally {
                        // end is in finally so every begin on a buffer is paired even if writing a
                        // vertex throws.
                        contexts.end(layer.buffer);
                    }
                }
            };

            // Each render group is meshed on its own, over its own box, and only groups that saw a
            // smoothable cell are baked.
            for (int group = 0; group < visualBounds.length; group++) {
                if (visualBounds[group].present()) {
                    int currentGroup = group;
                    bake(states, origin, group, visualBounds[group], quad -> {
                        // Only group-0 quads are passed to the plant-offset collector.
                        if (currentGroup == 0) {
                            TerrainPlantOffsets.accept(quad);
                        }
                        SurfaceMesh.Cell source = quad.source();
                        // A side face under a snow layer that smoothSnow accepts is split by
                        // TerrainCovers.snowySide, and the resulting rectangles are emitted
                        // instead of the whole quad.
                        if (quad.axis() != 1 && TerrainConfig.appearance().snow() && states.get(source.x(), source.y() + 1, source.z()).getBlock() instanceof SnowLayerBlock
                                && TerrainPlantOffsets.smoothSnow(states.get(source.x(), source.y() + 1, source.z()), states.get(source.x(), source.y(), source.z()))) {
                            TerrainCovers.snowySide(quad, rectangle -> WorldUV.emit(rectangle, emit));
                        } else {
                            WorldUV.emit(quad, emit);
                        }
                        emitSnow(quad, states, emit);
                        if (currentGroup != 1 && TerrainConfig.appearance().shores()) {
                            // Side faces test the cell they face. Top faces test the first
                            // horizontal neighbour holding a source fluid. Bottom faces never get
                            // a shore.
                            SurfaceMesh.Cell wetCell = quad.axis() != 1 ? quad.outside() : null;
                            if (quad.axis() == 1 && quad.sign() == 1) {
                                for (Direction direction : Direction.Plane.HORIZONTAL) {
                                    SurfaceMesh.Cell candidate = new SurfaceMesh.Cell(source.x() + direction.getStepX(), source.y(), source.z() + direction.getStepZ());
                                    if (states.get(candidate.x(), candidate.y(), candidate.z()).getFluidState().isSource()) {
                                        wetCell = candidate;
                                        break;
                                    }
                                }
                            }
                            if (wetCell != null) {
                                SurfaceMesh.Cell wet = wetCell;
                                BlockState wetState = states.get(wet.x(), wet.y(), wet.z());
                                FluidState fluidState = wetState.getFluidState();
                                // Only a fluid source with no fluid above it, i.e. an exposed
                                // surface, gets a shore or submerged quad.
                                if (fluidState.isSource() && states.get(wet.x(), wet.y() + 1, wet.z()).getFluidState().isEmpty()) {
                                    BlockPos fluidPos = new BlockPos(wet.x(), wet.y(), wet.z());
                                    // The cover sits 0.001 below the fluid's height in that cell,
                                    // e.g. a cell at y=63 with height h gives 63 + h - 0.001.
                                    double surfaceY = wet.y() + fluidState.getHeight(level, fluidPos) - 0.001;
                                    FluidModel fluidModel = fluids.get(fluidState);
                                    TextureAtlasSprite sprite = fluidModel.stillMaterial().sprite();
                                    VertexConsumer fluidBuffer = buffers.apply(fluidModel.layer());
                                    int tint = ARGB.scaleRGB(fluidModel.tintSource() == null ? -1 : ARGB.opaque(fluidModel.tintSource().colorInWorld(wetState, level, fluidPos)), level.cardinalLighting().up());
                                    int lightAbove = lighter.getLightCoords(wetState, level, fluidPos.above());
                                    // Combines light the same way as the block layers, but sampled
                                    // above the fluid cell and using the fluid state's own
                                    // emission.
                                    int light = (lightAbove & ~0xFFFF) | Math.max(lightAbove & 0xFFFF, wetState.getLightEmission() << 4);
                                    Consumer<SurfaceMesh.Quad> waterEmit = q -> WorldUV.emit(q, (rectangle, projection, cellU, cellV) -> {
                                        try {
                                            contexts.begin(fluidBuffer, fluidState.createLegacyBlock(), wet, true);
                                            for (int corner = 0; corner < 4; corner++) {
                                                SurfaceMesh.Vector position = rectangle.point(corner).position();
                                                fluidBuffer.addVertex((float) (position.x() - origin.getX()), (float) (position.y() - origin.getY()), (float) (position.z() - origin.getZ()),
                                                        tint, sprite.getU((float) WorldUV.s(position, projection, 1, cellU, cellV)), sprite.getV((float) WorldUV.t(position, projection, 1, cellU, cellV)), 0, light, 0.0F, 1.0F, 0.0F);
                                            }
                                        } finally {
                                            contexts.end(fluidBuffer);
                                        }
                                    });
                                    // Top faces get TerrainCovers.submergedTop. Side faces get a
                                    // shore strip, whose predicate checks the source cell shifted
                                    // by z for a fluid source.
                                    if (quad.axis() == 1) {
                                        TerrainCovers.submergedTop(quad, surfaceY, waterEmit);
                                    } else {
                                        TerrainCovers.shore(quad, surfaceY, waterEmit,
                                                leftZ -> states.get(source.x(), source.y(), source.z() + leftZ).getFluidState().isSource());
                                    }
                                }
                            }
                        }
                    });
                }
            }

            // The bake filter rejects cells outside the section, so tops of blocks in the section
            // below never reach emitSnow there. This pass meshes that bottom border per group and
            // emits only the snow covers for cells whose replaced snow lies inside this section.
            if (snowInteriorBounds.present()) {
                for (int group = 0; group < 3; group++) {
                    int snowGroup = group;
                    new SurfaceMesh((x, y, z) -> states.volume(x, y, z, snowGroup), TerrainConfig.bakeRounding(), (x, y, z) -> states.anchor(x, y, z, snowGroup), snowGroup != 1)
                            .generateBox(origin.getX() + snowInteriorBounds.minX, origin.getY() + snowInteriorBounds.minY,
                                    origin.getZ() + snowInteriorBounds.minZ, snowInteriorBounds.maxX - snowInteriorBounds.minX + 1,
                                    snowInteriorBounds.maxY - snowInteriorBounds.minY + 1, snowInteriorBounds.maxZ - snowInteriorBounds.minZ + 1,
                                    2, source -> TerrainConfig.renderGroup(states.get(source.x(), source.y(), source.z())) == snowGroup
                                            && TerrainPlantOffsets.replacesSnow(new BlockPos(source.x(), source.y() + 1, source.z())),
                                    quad -> emitSnow(quad, states, emit));
                }
            }
            // Closes the collection opened before the scan, on the path where the mesh was built.
            TerrainPlantOffsets.finish(plantStates);
    }

    /**
     * Whether a section compile hides this block's cube, because the smooth mesh or a snow cover
     * draws it instead. Reads the bake values, not live settings.
     */
    public static boolean replacesCube(BlockState state, BlockPos pos) {
        // Matches the early-return checks in renderScoped, so a cube is hidden only when a bake
        // can actually draw its replacement.
        return TerrainConfig.bakeEnabled()
                && TerrainConfig.bakeRounding() != 0.0
                && (TerrainConfig.smooth(state) || TerrainPlantOffsets.replacesSnow(pos));
    }

    /**
     * Only upward-facing quads whose cell above is a snow layer claimed by replacesSnow get a snow
     * cover; all other quads return at once.
     */
    private static void emitSnow(SurfaceMesh.Quad quad, SectionStates states, WorldUV.Sink emit) {
        if (quad.axis() != 1 || quad.sign() != 1) {
            return;
        }
        SurfaceMesh.Cell source = quad.source();
        BlockState above = states.get(source.x(), source.y() + 1, source.z());
        if (!(above.getBlock() instanceof SnowLayerBlock)
                || !TerrainPlantOffsets.replacesSnow(new BlockPos(source.x(), source.y() + 1, source.z()))) {
            return;
        }
        double height = snowHeight(above);
        // The last argument gives a neighbour's snow height by direction code: 0 is z-1, 1 is z+1,
        // 2 is x-1 and 3 is x+1. A non-snow neighbour gives 0.
        TerrainCovers.snow(
                quad,
                height,
                rectangle -> WorldUV.emit(rectangle, emit),
                direction -> snowHeight(states.get(
                        source.x() + (direction == 2 ? -1 : direction == 3 ? 1 : 0),
                        source.y() + 1,
                        source.z() + (direction == 0 ? -1 : direction == 1 ? 1 : 0)))
        );
    }

    private static double snowHeight(BlockState state) {
        // Layer count over eight, e.g. 3 layers gives 0.375 and 8 gives 1.0; any other block gives
        // 0.
        return state.getBlock() instanceof SnowLayerBlock ? state.getValue(SnowLayerBlock.LAYERS) / 8.0 : 0.0;
    }

    /**
     * The box may start at offset -1, so the mesh sees border cells, but the filter only emits
     * faces whose source lies inside the section and belongs to this group.
     */
    private static void bake(SectionStates states, BlockPos origin, int group, Bounds bounds, Consumer<SurfaceMesh.Quad> emit) {
        new SurfaceMesh((x, y, z) -> states.volume(x, y, z, group), TerrainConfig.bakeRounding(), (x, y, z) -> states.anchor(x, y, z, group), group != 1)
                .generateBox(origin.getX() + bounds.minX, origin.getY() + bounds.minY, origin.getZ() + bounds.minZ,
                        bounds.maxX - bounds.minX + 1, bounds.maxY - bounds.minY + 1, bounds.maxZ - bounds.minZ + 1,
                        source -> {
                            if (source.x() < origin.getX() || source.x() >= origin.getX() + 16
                                    || source.y() < origin.getY() || source.y() >= origin.getY() + 16
                                    || source.z() < origin.getZ() || source.z() >= origin.getZ() + 16) {
                                return false;
                            }
                            BlockState state = states.get(source.x(), source.y(), source.z());
                            return TerrainConfig.smooth(state) && TerrainConfig.renderGroup(state) == group;
                        }, emit);
    }

    /**
     * Records each model-quad corner's packed UV in the FaceUV slot that matches the corner's
     * position projected along axis and sign, so later lookups can interpolate across the face.
     */
    private static FaceUV mapping(BakedQuad quad, int axis, int sign) {
        FaceUV result = new FaceUV();
        for (int corner = 0; corner < 4; corner++) {
            Vector3fc position = quad.position(corner);
            long packedUv = quad.packedUV(corner);
            result.set(FaceUV.corner(position.x(), position.y(), position.z(), axis, sign), UVPair.unpackU(packedUv), UVPair.unpackV(packedUv));
        }
        return result;
    }

    private record Template(BakedQuad quad, FaceUV uv) {
    }

    /**
     * tint is the opaque base color before shading, and light is the packed light already combined
     * with emission.
     */
    private record Layer(Template template, VertexConsumer buffer, int tint, int light, BlockState state) {
    }

    private static final class FaceLayers {
        SurfaceMesh.Cell source;
        int axis;
        int sign;
        List<Layer> layers = List.of();
    }

    /**
     * Local section coordinates. The starting values (min 16, max -1) mark an empty box, and
     * present() turns true once a cell with x ≥ 0 is included.
     */
    private static final class Bounds {
        int minX = 16, minY = 16, minZ = 16, maxX = -1, maxY = -1, maxZ = -1;
        /**
         * Each axis widens to take in the cell and its lower neighbour, clamped to -1..15. For
         * example, including (0,5,15) gives X -1..0, Y 4..5 and Z 14..15.
         */
        void include(int x, int y, int z) { minX = Math.min(minX, Math.max(-1, x - 1)); minY = Math.min(minY, Math.max(-1, y - 1)); minZ = Math.min(minZ, Math.max(-1, z - 1)); maxX = Math.max(maxX, Math.min(15, x)); maxY = Math.max(maxY, Math.min(15, y)); maxZ = Math.max(maxZ, Math.min(15, z)); }
        boolean present() { return maxX >= 0; }
    }

    // Caches block states for the section plus a five-block margin on every side.
    private static final class SectionStates {
        /**
         * 26 cells per axis covers origin-5 through origin+20. Reads outside that range go to the
         * level each time through the shared scratch position.
         */
        private final BlockAndTintGetter level; private final int x, y, z; private final BlockState[] cache = new BlockState[26 * 26 * 26];
        private final Map<BlockState, Classification> classifications = new IdentityHashMap<>();
        /**
         * Bit g of each mask is set when the state counts as volume or anchor for render group g,
         * e.g. volumes 0b101 means groups 0 and 2.
         */
        private record Classification(int volumes, int anchors) {}
        private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        /**
         * Memoized per state instance, so TerrainConfig is asked only once per distinct state in
         * each section bake.
         */
        private Classification classify(BlockState state) { return classifications.computeIfAbsent(state, value -> { int volumes = 0, anchors = 0; for (int group = 0; group < 3; group++) { if (TerrainConfig.renderVolume(value, group)) volumes |= 1 << group; if (TerrainConfig.renderAnchor(value, group)) anchors |= 1 << group; } return new Classification(volumes, anchors); }); }
        SectionStates(BlockAndTintGetter level, BlockPos origin) { this.level = level;this.x = origin.getX() - 5;this.y = origin.getY() - 5;this.z = origin.getZ() - 5; }
        boolean volume(int x, int y, int z, int group) { return (classify(get(x, y, z)).volumes & (1 << group)) != 0; }
        boolean anchor(int x, int y, int z, int group) { return (classify(get(x, y, z)).anchors & (1 << group)) != 0; }
        /**
         * Index example: local (1,2,3) is (3*26+2)*26+1 = 2081. A null slot means not fetched yet,
         * and it is filled on first read.
         */
        BlockState get(int x, int y, int z) { int localX = x - this.x, localY = y - this.y, localZ = z - this.z; if (localX < 0 || localY < 0 || localZ < 0 || localX >= 26 || localY >= 26 || localZ >= 26) return level.getBlockState(scratch.set(x, y, z)); int index = (localZ * 26 + localY) * 26 + localX; BlockState state = cache[index]; if (state == null) cache[index] = state = level.getBlockState(scratch.set(x, y, z)); return state; }
    }

}

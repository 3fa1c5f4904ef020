/*
 * Computes rounded collision shapes for smooth-terrain blocks and caches them per thread,
 * invalidating them through per-world section stamps. `shape` checks the config and that every
 * chunk within five blocks is loaded, then `cachedShape` opens a bake scope and looks the position
 * up in a thread-local LRU cache. On a miss, `build` either returns a full or empty cube or
 * rasterizes each render group's surface mesh into an 8×32×8 grid. `invalidate` and
 * `chunkReceived` bump the section stamps so that stale entries miss on their next lookup.
 * `validateMovement` and `roundedContext` share a thread-local marker that limits rounded
 * placement contexts to the player whose move is being checked.
 */
package de.zalnerex.smoothterrain;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.CubeVoxelShape;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TerrainCollision {
    /**
     * Holds the player whose movement the current thread is validating; null outside
     * `validateMovement`.
     */
    private static final ThreadLocal<Entity> VALIDATING_PLAYER = new ThreadLocal<>();

    // Marks the player whose movement is being validated so that placement contexts for it stay rounded.
    public static boolean validateMovement(LevelReader world, Entity entity, BooleanSupplier original) {
        // In every excluded case the original check runs without marking the entity.
        if (TerrainConfig.safeMovement || !TerrainConfig.enabled || !TerrainConfig.collisions || TerrainConfig.rounding == 0 || !(entity instanceof Player) || !allowedWorld.test(world)) return original.getAsBoolean();
        // The previous value is saved and restored in `finally`, so a nested call leaves the outer
        // player marked, and an exception cannot leave the marker set.
        Entity previous = VALIDATING_PLAYER.get();
        VALIDATING_PLAYER.set(entity);
        try {
            return original.getAsBoolean();
        } finally {
            if (previous == null) VALIDATING_PLAYER.remove();
            else VALIDATING_PLAYER.set(previous);
        }
    }

    public static boolean roundedContext(CollisionContext context) {
        // Players get rounded collisions; placement contexts only while that player's movement is being validated.
        return !TerrainConfig.safeMovement && context instanceof EntityCollisionContext entityContext && (entityContext.getEntity() instanceof Player && (!context.isPlacement() || VALIDATING_PLAYER.get() == entityContext.getEntity()));
    }

    /**
     * Defaults to accepting every world; it is public and non-final, so it can be replaced.
     */
    public static Predicate<BlockGetter> allowedWorld = world -> true;

    /**
     * Global counter, bumped once per invalidation in any world.
     */
    public static final AtomicLong REVISION = new AtomicLong();
    // Per-world section stamps; a changed stamp invalidates cached shapes near an edit.
    private static final Map<BlockGetter, Epochs> EPOCHS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * `serial` only grows and supplies fresh stamps; `base` is the stamp reported for any section
     * without its own entry.
     */
    private static final class Epochs {
        long serial, base;
        final Long2LongOpenHashMap sections = new Long2LongOpenHashMap();

        synchronized long at(BlockPos pos) {
            // Shifting by 4 floors negative coordinates as well, so block -1 maps to section -1.
            return sections.getOrDefault(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4), base);
        }

        synchronized void invalidate(BlockPos pos) {
            // Once the map exceeds 8192 entries it is cleared, and `base` takes a fresh serial;
            // every section then reports a stamp no cached entry holds, so the whole world
            // invalidates at once.
            if (sections.size() > 8192) {
                sections.clear();
                base = ++serial;
            }

            long revision = ++serial;
            // Shifts bind looser than `+`/`-`, so this is `(x-5)>>4`; for x=17 it stamps sections
            // 0..1, covering every block within 5 horizontally and 6 vertically.
            for (int x = pos.getX() - 5 >> 4; x <= pos.getX() + 5 >> 4; x++) {
                for (int y = pos.getY() - 6 >> 4; y <= pos.getY() + 6 >> 4; y++) {
                    for (int z = pos.getZ() - 5 >> 4; z <= pos.getZ() + 5 >> 4; z++) {
                        sections.put(SectionPos.asLong(x, y, z), revision);
                    }
                }
            }
        }

        /**
         * Stamps the 3×3 chunk columns around the received chunk, from one section below the
         * world's range to one above it.
         */
        synchronized void invalidateChunk(int chunkX, int chunkZ, int minSection, int maxSection) {
            if (sections.size() > 8192) {
                sections.clear();
                base = ++serial;
            }
            long revision = ++serial;
            for (int x = chunkX - 1; x <= chunkX + 1; x++)
                for (int z = chunkZ - 1; z <= chunkZ + 1; z++)
                    for (int y = minSection - 1; y <= maxSection + 1; y++)
                        sections.put(SectionPos.asLong(x, y, z), revision);
        }
    }

    /**
     * A cached shape is reused only when the block state instance, section stamp and chunk
     * fingerprint all match.
     */
    private record Entry(BlockState state, long stamp, long chunks, VoxelShape shape) { }

    /**
     * Per-thread cache bound to one world and one set of bake settings; a change to any of them
     * clears it.
     */
    private static final class Cache {
        WeakReference<BlockGetter> world = new WeakReference<>(null);
        double rounding = -1;
        long filters = -1;
        Epochs epochs;
        final Long2ObjectLinkedOpenHashMap<Entry> shapes = new Long2ObjectLinkedOpenHashMap<>(1024);
    }

    private static final ThreadLocal<Cache> CACHE = ThreadLocal.withInitial(Cache::new);

    private static Epochs epochs(BlockGetter world) {
        synchronized (EPOCHS) {
            return EPOCHS.computeIfAbsent(world, ignored -> new Epochs());
        }
    }

    public static void invalidate(BlockGetter world, BlockPos pos) {
        epochs(world).invalidate(pos);
        REVISION.incrementAndGet();
    }

    public static void chunkReceived(BlockGetter world, int chunkX, int chunkZ) {
        epochs(world).invalidateChunk(chunkX, chunkZ, world.getMinSectionY(), world.getMaxSectionY());
        REVISION.incrementAndGet();
    }

    static long localRevision(BlockGetter world, BlockPos pos) {
        return epochs(world).at(pos);
    }

    // Null means no rounded shape applies here, including when a neighboring chunk is not loaded.
    public static VoxelShape shape(BlockState state, BlockGetter world, BlockPos pos) {
        // Air positions also qualify, so a neighbour's rounded surface can reach into them.
        if (!(world instanceof Level level) || !TerrainConfig.enabled || TerrainConfig.rounding == 0 || !TerrainConfig.collisions || !allowedWorld.test(world) || !TerrainConfig.smooth(state) && !state.isAir()) return null;
        long chunks = 0;
        // Walks the chunk columns within five blocks (x=3 gives chunks -1..0) without loading any.
        // The identity hashes are folded into a fingerprint, so a chunk replaced by a new object
        // changes it.
        for (int x = pos.getX() - 5 >> 4; x <= pos.getX() + 5 >> 4; x++)
            for (int z = pos.getZ() - 5 >> 4; z <= pos.getZ() + 5 >> 4; z++) {
                ChunkAccess chunk = level.getChunk(x, z, ChunkStatus.FULL, false);
                if (chunk == null) return null;
                chunks = chunks * 31 + System.identityHashCode(chunk);
            }

        return cachedShape(state, world, pos, chunks);
    }

    static VoxelShape cachedShape(BlockState state, BlockGetter world, BlockPos pos, long chunks) {
        // The bake settings read below come from inside this scope, which closes once the lookup
        // finishes.
        try (TerrainConfig.BakeScope ignored = TerrainConfig.openBake()) {
            return cachedShapeScoped(state, world, pos, chunks);
        }
    }

    private static VoxelShape cachedShapeScoped(BlockState state, BlockGetter world, BlockPos pos, long chunks) {
        Cache cache = CACHE.get();
        if (cache.world.get() != world || cache.rounding != TerrainConfig.bakeRounding() || cache.filters != TerrainConfig.bakeFilterRevision()) {
            // Epochs are re-fetched only when the world changes; settings changes just clear the
            // shapes.
            if (cache.world.get() != world) cache.epochs = epochs(world);
            cache.shapes.clear();
            cache.world = new WeakReference<>(world);
            cache.rounding = TerrainConfig.bakeRounding();
            cache.filters = TerrainConfig.bakeFilterRevision();
        }
        long key = pos.asLong();
        long stamp = cache.epochs.at(pos);
        // Moving the hit to the tail keeps the head as the least recently used entry for eviction.
        Entry entry = cache.shapes.getAndMoveToLast(key);
        // Block states are shared instances, so the identity comparison detects a change of state.
        if (entry != null && entry.state == state && entry.stamp == stamp && entry.chunks == chunks) return entry.shape;

        VoxelShape result = build(world, pos);
        cache.shapes.putAndMoveToLast(key, new Entry(state, stamp, chunks, result));
        // Drop the least recently used entry once the cache is full.
        if (cache.shapes.size() > 1024) cache.shapes.removeFirst();
        return result;
    }

    private static VoxelShape build(BlockGetter world, BlockPos pos) {
        BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
        SurfaceMesh.Field field = (x, y, z) -> TerrainConfig.volume(world.getBlockState(sample.set(x, y, z)));
        int px = pos.getX(), py = pos.getY(), pz = pos.getZ();
        // `all` and `any` summarize the 3×3×3 neighbourhood, which allows a quick full or empty
        // answer without meshing.
        boolean all = true;
        boolean any = false;
        for (int z = -1; z <= 1; z++) {
            for (int y = -1; y <= 1; y++) {
                for (int x = -1; x <= 1; x++) {
                    boolean solid = field.solid(px + x, py + y, pz + z);
                    all &= solid;
                    any |= solid;
                }
            }
        }

        if (all) return Shapes.block();
        if (!any) return Shapes.empty();

        // Collect the render groups present in the surrounding volume.
        int groups = 0;
        // Collects one bit per render group, scanning two blocks up and down to match the mesh box
        // built in `rasterize`.
        for (int z = -1; z <= 1; z++) {
            for (int y = -2; y <= 2; y++) {
                for (int x = -1; x <= 1; x++) {
                    BlockState state = world.getBlockState(sample.set(px + x, py + y, pz + z));
                    if (TerrainConfig.volume(state)) groups |= 1 << TerrainConfig.renderGroup(state);
                }
            }
        }

        // A solid own block restricts the shape to its own group.
        BlockState own = world.getBlockState(pos);
        // The own block's bit is always among those collected, so for example 0b011 with own group
        // 1 becomes 0b010.
        if (TerrainConfig.volume(own)) groups &= 1 << TerrainConfig.renderGroup(own);

        // Each cell spans 1/8 of a block horizontally and 1/32 vertically.
        int resolution = 8, height = 32;
        BitSetDiscreteVoxelShape shape = new BitSetDiscreteVoxelShape(resolution, height, resolution);
        // Only groups 0 to 2 are rasterized, and each fills into the same grid.
        for (int group = 0; group < 3; group++) {
            if ((groups & 1 << group) != 0) rasterize(world, pos, group, shape, resolution, height);
        }

        return shape.isEmpty() ? Shapes.empty() : new CubeVoxelShape(shape);
    }

    /**
     * Builds without the cache, from the given preview view, for smooth or air states; other
     * states keep their own collision shape.
     */
    static VoxelShape placementShape(BlockGetter preview, BlockPos pos, CollisionContext context) {
        BlockState state = preview.getBlockState(pos);
        return TerrainConfig.smooth(state) || state.isAir() ? build(preview, pos) : state.getCollisionShape(preview, pos, context);
    }

    // Voxelizes the group's surface mesh around the block into the collision grid.
    private static void rasterize(BlockGetter world, BlockPos pos, int group, BitSetDiscreteVoxelShape shape, int resolution, int height) {
        BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
        int px = pos.getX(), py = pos.getY(), pz = pos.getZ();
        // Solidity restricted to one render group, sharing the mutable position with the anchor
        // lookup below.
        SurfaceMesh.Field family = (x, y, z) -> TerrainConfig.renderVolume(world.getBlockState(sample.set(x, y, z)), group);
        ArrayList<SurfaceMesh.Quad> mesh = new ArrayList<>();
        // Meshes a 3×5×3 block box centred on the position, keeping every quad.
        new SurfaceMesh(family, TerrainConfig.bakeRounding(), (x, y, z) -> TerrainConfig.renderAnchor(world.getBlockState(sample.set(x, y, z)), group), group != 1).generateBox(px - 1, py - 2, pz - 1, 3, 5, 3, quad -> true, mesh::add);
        MeshRay.Columns columns = new MeshRay.Columns(mesh, px, pz, resolution);
        // Created lazily, only if some column has no crossings.
        MeshRay.NearestSurface blank = null;
        // Whether the column starts inside solid at the bottom of the sampled box.
        boolean below = family.solid(px, py - 2, pz);
        for (int z = 0; z < resolution; z++) {
            for (int x = 0; x < resolution; x++) {
                List<MeshRay.Hit> hits = columns.hits(x, z);
                if (hits.isEmpty()) {
                    // No crossing in this column: classify each cell by the nearest surface.
                    if (blank == null) blank = new MeshRay.NearestSurface(mesh);
                    for (int y = 0; y < height; y++) {
                        // Cell centres: for x=0 this is px+0.0625.
                        double xx = px + (x + 0.5) / resolution, zz = pz + (z + 0.5) / resolution;
                        if (blank.inside(xx, py + (y + 0.5) / height, zz, family.solid(px, py, pz))) shape.fill(x, y, z);
                    }
                } else {
                    for (MeshRay.Interval run : MeshRay.intervals(hits, py, py + 1, below)) {
                        // Intervals are clipped to the block's height and turned into cell
                        // indices; a run from py+0.25 to py+0.8 fills y 8 through 25.
                        int first = Math.clamp((int) Math.round((run.low() - py) * height), 0, height);
                        int last = Math.clamp((int) Math.round((run.high() - py) * height), 0, height);
                        for (int y = first; y < last; y++) shape.fill(x, y, z);
                    }
                }
            }
        }

        // Also fill every cell the mesh itself passes through.
        SurfaceVoxelizer.cover(mesh, px, py, pz, resolution, height, shape::fill);
    }
}

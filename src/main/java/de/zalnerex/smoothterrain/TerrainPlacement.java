/*
 * Decides whether a block may be placed into space the player's body occupies, by testing the
 * rounded placement shapes of the cells around that body with the new state put in at the target.
 * roundedClearance returns false at the first failed precondition: a disabled setting, a context
 * without a player, another building-blocking entity in the way, a block that does not overlap the
 * player, or an unloaded chunk nearby. Otherwise it checks every cell the body spans through a
 * preview view of the world. A per-thread PreviewCache keeps shapes of smooth and air cells
 * between calls while the key values stay unchanged.
 */
package de.zalnerex.smoothterrain;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Placement check for smoothed blocks: a block whose plain collision box would
 * overlap the placing player may still be placed when the rounded shapes around
 * the player's body stay clear of it.
 */
public final class TerrainPlacement {

  /**
   * Key values for the cached shapes. The map is keyed by packed block positions, and prepare
   * empties it whenever any key value changes.
   */
  private static final class PreviewCache {

    /**
     * Held weakly so the cache does not keep a level alive. An empty reference never matches a
     * live level, so the first prepare always resets the cache.
     */
    WeakReference<Level> world = new WeakReference<>(null);
    BlockPos target;
    BlockState state;
    double rounding;
    long filters;
    long revision;
    final Long2ObjectOpenHashMap<VoxelShape> shapes = new Long2ObjectOpenHashMap<>();

    /**
     * Compares the block state by reference and the doubles with plain inequality. Any difference,
     * including a new collision revision or filter revision, drops every cached shape before the
     * new key is stored.
     */
    void prepare(Level next, BlockState block, BlockPos pos) {
      long current = TerrainCollision.REVISION.get();
      long filter = TerrainConfig.bakeFilterRevision();
      double amount = TerrainConfig.bakeRounding();
      if (
        world.get() != next ||
        state != block ||
        !pos.equals(target) ||
        rounding != amount ||
        filters != filter ||
        revision != current
      ) {
        shapes.clear();
        world = new WeakReference<>(next);
        state = block;
        // Copies the position because callers may pass a mutable position that changes after this
        // call.
        target = pos.immutable();
        rounding = amount;
        filters = filter;
        revision = current;
      }
    }
  }

  /**
   * One cache per thread, so concurrent callers never share the map.
   */
  private static final ThreadLocal<PreviewCache> CACHE = ThreadLocal.withInitial(PreviewCache::new);

  private TerrainPlacement() {}

  public static boolean roundedClearance(Level world, BlockState state, BlockPos target, CollisionContext context) {
    if (
      TerrainConfig.safeMovement ||
      !TerrainConfig.enabled ||
      !TerrainConfig.collisions ||
      TerrainConfig.rounding == 0 ||
      !TerrainCollision.allowedWorld.test(world) ||
      !(
        context instanceof EntityCollisionContext entityContext && entityContext.getEntity() instanceof Player player
      )
    ) {
      return false;
    }
    // The scope is closed on every return path, including the early false returns below.
    try (var scope = TerrainConfig.openBake()) {
      if (!TerrainConfig.smooth(state)) return false;
      // Moved to world coordinates so it can be intersected with world-space entity and body
      // boxes.
      VoxelShape original = state.getCollisionShape(world, target, context).move(target.getX(), target.getY(), target.getZ());
      if (original.isEmpty()) return false;

      // Any entity other than the player that blocks building and touches the real shape rejects
      // the placement here.
      for (Entity other : world.getEntities(null, original.bounds())) if (other != player && !other.isRemoved() && other.blocksBuilding && Shapes.joinIsNotEmpty(original, Shapes.create(other.getBoundingBox()), BooleanOp.AND)) return false;

      AABB body = player.getBoundingBox();
      // If the plain shape does not touch the player, there is nothing for this check to allow.
      if (!Shapes.joinIsNotEmpty(original, Shapes.create(body), BooleanOp.AND)) return false;

      // The small subtraction keeps a body edge lying exactly on a block boundary out of the next
      // cell. For example, maxY 65.0 gives 64, not 65.
      int minX = Mth.floor(body.minX),
        maxX = Mth.floor(body.maxX - 1.0E-7),
        minY = Mth.floor(body.minY),
        maxY = Mth.floor(body.maxY - 1.0E-7),
        minZ = Mth.floor(body.minZ),
        maxZ = Mth.floor(body.maxZ - 1.0E-7);
      // Converts the body range plus a five-block margin to chunk coordinates. For example, minX
      // -3 gives (-8)>>4 = -1. A chunk that is not already at FULL status counts as unloaded,
      // because the false argument does not load it.
      for (int x = (minX - 5) >> 4; x <= (maxX + 5) >> 4; x++) for (int z = (minZ - 5) >> 4;
      z <= (maxZ + 5) >> 4;
      z++) if (world.getChunk(x, z, ChunkStatus.FULL, false) == null) return false;

      // The world as it would be after placement: the new state and no block entity at the target,
      // and every other position read from the real world.
      BlockGetter preview = new BlockGetter() {
        @Override
        public BlockState getBlockState(BlockPos pos) {
          return pos.equals(target) ? state : world.getBlockState(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
          return getBlockState(pos).getFluidState();
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
          return pos.equals(target) ? null : world.getBlockEntity(pos);
        }

        @Override
        public int getHeight() {
          return world.getHeight();
        }

        @Override
        public int getMinY() {
          return world.getMinY();
        }
      };
      PreviewCache cache = CACHE.get();
      cache.prepare(world, state, target);
      VoxelShape bodyShape = Shapes.create(body);
      BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
      for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
        sample.set(x, y, z);
        BlockState block = preview.getBlockState(sample);
        VoxelShape shape;
        // Only smooth and air cells are cached; any other state is recomputed on each call.
        if (TerrainConfig.smooth(block) || block.isAir()) {
          long key = sample.asLong();
          shape = cache.shapes.get(key);
          if (shape == null) {
            shape = TerrainCollision.placementShape(preview, sample, context);
            // Clears the whole map once it reaches 32 entries, which bounds its size.
            if (cache.shapes.size() >= 32) cache.shapes.clear();
            cache.shapes.put(key, shape);
          }
        } else shape = TerrainCollision.placementShape(preview, sample, context);
        // Placement shapes are block-local, so each is moved to its cell before the test against
        // the body.
        if (Shapes.joinIsNotEmpty(shape.move(sample.getX(), sample.getY(), sample.getZ()), bodyShape, BooleanOp.AND)) return false;
      }
      // No cell's rounded shape touches the player's body, so the placement is allowed.
      return true;
    }
  }
}

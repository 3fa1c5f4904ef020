/*
 * Decides when experimental movement over smoothed terrain applies and supplies its geometry.
 * active gates on the config flags and the player's state. nearTerrain looks for smoothed blocks
 * from just below the feet up to step height, bestStep picks the step height giving the most
 * horizontal progress, and resolveGroundContact pulls a downward move onto ground up to 0.375
 * below. The block scans run only when every chunk within a 5-block margin of the box is fully
 * loaded; otherwise nearTerrain returns false and resolveGroundContact returns the move unchanged.
 */
package de.zalnerex.smoothterrain;

import java.util.List;
import java.util.function.DoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Policy and geometry for experimental player movement over smoothed terrain.
 */
public final class ExperimentalMovement {
    /**
     * The largest extra downward distance that resolveGroundContact adds to a move.
     */
    private static final double MAX_DROP = 0.375;

    /**
     * Every condition must hold, so flying, riding, sneaking, swimming in water or lava, climbing,
     * gliding, noPhysics, safe movement or zero rounding each turn it off.
     */
    public static boolean active(Player player) {
        return TerrainConfig.enabled && TerrainConfig.collisions && !TerrainConfig.safeMovement
                && TerrainConfig.rounding > 0.0
                && TerrainCollision.allowedWorld.test(player.level())
                && !player.noPhysics && !player.getAbilities().flying && !player.isPassenger()
                && !player.isShiftKeyDown() && !player.isInWater() && !player.isInLava()
                && !player.onClimbable() && !player.isFallFlying();
    }

    public static boolean nearTerrain(Player player, AABB bounds) {
        if (!loadedHalo(player, bounds)) return false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minX = (int) Math.floor(bounds.minX), maxX = (int) Math.floor(bounds.maxX);
        // Scans from one block below the feet up to step height; for example, minY 64.0 with
        // maxUpStep 0.6 checks y 63 to 64.
        int minY = (int) Math.floor(bounds.minY) - 1;
        int maxY = (int) Math.floor(bounds.minY + player.maxUpStep());
        int minZ = (int) Math.floor(bounds.minZ), maxZ = (int) Math.floor(bounds.maxZ);
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
            for (int y = minY; y <= maxY; y++)
                if (TerrainConfig.smooth(player.level().getBlockState(pos.set(x, y, z)))) return true;
        return false;
    }

    private static boolean loadedHalo(Player player, AABB bounds) {
        // Subtraction binds tighter than >>, and the arithmetic shift floors negatives, so x = -3
        // gives -8 >> 4 = chunk -1.
        int minChunkX = (int) Math.floor(bounds.minX) - 5 >> 4;
        int maxChunkX = (int) Math.floor(bounds.maxX) + 5 >> 4;
        int minChunkZ = (int) Math.floor(bounds.minZ) - 5 >> 4;
        int maxChunkZ = (int) Math.floor(bounds.maxZ) + 5 >> 4;
        for (int x = minChunkX; x <= maxChunkX; x++) for (int z = minChunkZ; z <= maxChunkZ; z++)
            if (player.level().getChunk(x, z, ChunkStatus.FULL, false) == null) return false;
        return true;
    }

    /** Chooses the step height with the greatest horizontal progress, stopping once the requested distance is reached. */
    public static float[] bestStep(float[] heights, Vec3 target, DoubleFunction<Vec3> solver) {
        // With fewer than two heights there is nothing to choose, so the same array is returned.
        if (heights.length < 2) return heights;
        // Starts below any squared distance, so the first height is always taken.
        double progress = -1.0;
        float selected = heights[0];
        for (float height : heights) {
            double candidate = solver.apply(height).horizontalDistanceSqr();
            if (candidate > progress) {
                progress = candidate;
                selected = height;
            }
            // Stops at the first height that reaches the requested distance, so later heights are
            // never tried, and ties keep the earlier height.
            if (candidate >= target.horizontalDistanceSqr()) break;
        }
        return new float[]{selected};
    }

    public static Vec3 resolveGroundContact(Player player, Vec3 requested, Vec3 actual) {
        // Applies only on the ground while active, when the requested y is negative or NaN (which
        // fails >= 0), the collision left y unchanged and the horizontal motion is non-negligible.
        if (player.onGround() && active(player) && !(requested.y >= 0.0)
                && actual.y == requested.y
                && !(Math.abs(actual.x) + Math.abs(actual.z) < 1.0e-8)) {
            AABB afterMove = player.getBoundingBox().move(actual);
            if (!loadedHalo(player, afterMove)) return actual;
            boolean terrain = false; BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int x = (int) Math.floor(afterMove.minX); x <= (int) Math.floor(afterMove.maxX); x++)
                for (int z = (int) Math.floor(afterMove.minZ); z <= (int) Math.floor(afterMove.maxZ); z++)
                    for (int y = (int) Math.floor(afterMove.minY - MAX_DROP) - 1;
                            y <= (int) Math.floor(afterMove.minY); y++)
                        if (TerrainConfig.smooth(player.level().getBlockState(pos.set(x, y, z)))) terrain = true;
            if (!terrain) return actual;
            // Measures how far the moved box can fall, up to MAX_DROP, with no extra colliders. A
            // result near -0.375 means nothing stopped it, and the small tolerance absorbs
            // floating-point error.
            double available = Entity.collideBoundingBox(player, new Vec3(0.0, -MAX_DROP, 0.0), afterMove,
                    player.level(), List.of()).y;
            // Snap down only when ground lies within the drop distance
            return available <= -0.3749999 || available > 0.0 ? actual
                    : new Vec3(actual.x, actual.y + available, actual.z);
        }
        return actual;
    }
}

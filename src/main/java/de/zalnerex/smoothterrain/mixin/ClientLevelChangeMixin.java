/*
 * Hooks the client level at two points. When a chunk finishes loading, its column coordinates go
 * to TerrainCollision.chunkReceived. When a block is marked dirty, the old and new states are
 * compared on volume, mesh anchor and render group. If any of the three differ, collision data at
 * the position is dropped and every render section the change can reach is marked for rebuild. The
 * block hook does nothing while TerrainConfig.enabled is false.
 */
package de.zalnerex.smoothterrain.mixin;

import de.zalnerex.smoothterrain.TerrainCollision;
import de.zalnerex.smoothterrain.TerrainConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class ClientLevelChangeMixin {
    /**
     * Runs at TAIL, so the chunk is already in the level when TerrainCollision is told about it.
     */
    @Inject(method = "onChunkLoaded", at = @At("TAIL"))
    private void smoothterrain$packetCollision(ChunkPos chunkPos, CallbackInfo ci) {
        TerrainCollision.chunkReceived((ClientLevel) (Object) this, chunkPos.x(), chunkPos.z());
    }

    /**
     * Bound to ClientLevel's own setSectionRangeDirty, so the call below marks real sections by
     * section coordinates.
     */
    @Shadow
    public abstract void setSectionRangeDirty(int x, int y, int z, int maxX, int maxY, int maxZ);

    @Inject(method = "setBlocksDirty", at = @At("TAIL"))
    private void smoothterrain$halo(BlockPos pos, BlockState oldState, BlockState newState, CallbackInfo ci) {
        if (!TerrainConfig.enabled) {
            return;
        }
        // Only a change in one of these three properties alters smoothed geometry, so plain state
        // changes such as a rotation skip the wider rebuild.
        if (TerrainConfig.volume(oldState) != TerrainConfig.volume(newState)
                || TerrainConfig.meshAnchor(oldState) != TerrainConfig.meshAnchor(newState)
                || TerrainConfig.renderGroup(oldState) != TerrainConfig.renderGroup(newState)) {
            // Shifting by 4 turns block coordinates into section coordinates and floors negatives.
            // For x = 20 the range is 15>>4 = 0 to 25>>4 = 1, and for x = -3 it is -8>>4 = -1 to
            // 2>>4 = 0.
            TerrainCollision.invalidate((ClientLevel) (Object) this, pos);
            // Rebuild every section within 5 blocks of the change
            setSectionRangeDirty(
                    (pos.getX() - 5) >> 4,
                    (pos.getY() - 5) >> 4,
                    (pos.getZ() - 5) >> 4,
                    (pos.getX() + 5) >> 4,
                    (pos.getY() + 5) >> 4,
                    (pos.getZ() + 5) >> 4);
        }
    }

}

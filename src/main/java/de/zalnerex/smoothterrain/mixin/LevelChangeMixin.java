/*
 * Wraps Level.setBlock to drop TerrainCollision data at a position when a block change alters
 * volume, mesh anchor or render group. It reads the old state before the real call and compares
 * after it, and it invalidates only when setBlock reports that something changed.
 */
package de.zalnerex.smoothterrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.zalnerex.smoothterrain.TerrainCollision;
import de.zalnerex.smoothterrain.TerrainConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Level.class)
public abstract class LevelChangeMixin {
    @WrapMethod(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z")
    private boolean smoothterrain$invalidate(BlockPos pos, BlockState state, int flags, int maxUpdateDepth,
                                             Operation<Boolean> original) {
        var level = (Level) (Object) this;
        // Must be read before original.call, because afterwards getBlockState returns the new
        // state and every comparison would match.
        BlockState old = level.getBlockState(pos);
        boolean wasVolume = TerrainConfig.volume(old);
        boolean wasAnchor = TerrainConfig.meshAnchor(old);
        int oldGroup = TerrainConfig.renderGroup(old);
        boolean changed = original.call(pos, state, flags, maxUpdateDepth);
        // Compares against the requested state, not a re-read of the level. If setBlock returns
        // false, nothing is invalidated.
        boolean changesGeometry = changed
                && (wasVolume != TerrainConfig.volume(state) || wasAnchor != TerrainConfig.meshAnchor(state)
                        || oldGroup != TerrainConfig.renderGroup(state));
        if (changesGeometry) {
            TerrainCollision.invalidate(level, pos);
        }
        return changed;
    }

}

/*
 * Adds a vertical shift from TerrainPlantOffsets to the offset that every block state reports,
 * after vanilla has computed its own. For example, a vanilla offset of (0.1, 0, -0.2) with a plant
 * offset of -0.25 becomes (0.1, -0.25, -0.2).
 */
package de.zalnerex.smoothterrain.mixin;

import de.zalnerex.smoothterrain.TerrainPlantOffsets;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class PlantOffsetMixin {
    @Inject(method = "getOffset", at = @At("RETURN"), cancellable = true)
    private void smoothterrain$plantOffset(BlockPos pos, CallbackInfoReturnable<Vec3> ci) {
        double y = TerrainPlantOffsets.offset(pos);
        // A zero shift leaves vanilla's returned Vec3 untouched instead of allocating a copy.
        if (y != 0.0) {
            ci.setReturnValue(ci.getReturnValue().add(0.0, y, 0.0));
        }
    }
}

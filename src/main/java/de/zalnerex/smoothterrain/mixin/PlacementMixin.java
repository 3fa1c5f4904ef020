/*
 * Lets a block item be placed where vanilla's obstruction check refuses it, by wrapping the
 * isUnobstructed call in BlockItem's canPlace and asking TerrainPlacement.roundedClearance for a
 * second opinion.
 */
package de.zalnerex.smoothterrain.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.zalnerex.smoothterrain.TerrainPlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockItem.class)
public abstract class PlacementMixin {
    /**
     * Only that one call inside canPlace is wrapped. original.call runs vanilla's check with the
     * unchanged arguments, and because of the short-circuit ||, roundedClearance runs only when
     * vanilla returns false.
     */
    @WrapOperation(
            method = "canPlace",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;isUnobstructed(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Z")
    )
    private boolean smoothterrain$roundedPlacement(Level level, BlockState state, BlockPos pos, CollisionContext context,
            Operation<Boolean> original) {
        // Vanilla decides first; the rounded shapes can only allow what it refuses.
        return original.call(level, state, pos, context)
                || TerrainPlacement.roundedClearance(level, state, pos, context);
    }
}

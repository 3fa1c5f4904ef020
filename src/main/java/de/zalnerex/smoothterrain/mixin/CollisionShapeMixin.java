package de.zalnerex.smoothterrain.mixin;

import de.zalnerex.smoothterrain.TerrainCollision;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class CollisionShapeMixin {
    /**
     * Runs at HEAD so the rounded shape can take the place of the vanilla one. A context that is
     * not rounded, or a null shape (no smoothing here or a neighbouring chunk missing), keeps
     * vanilla's shape.
     */
    @Inject(
            method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void smoothterrain$roundedCollision(BlockGetter level, BlockPos pos, CollisionContext context,
                                                CallbackInfoReturnable<VoxelShape> ci) {
        if (TerrainCollision.roundedContext(context)) {
            VoxelShape shape = TerrainCollision.shape((BlockState) (Object) this, level, pos);
            if (shape != null) {
                ci.setReturnValue(shape);
            }
        }
    }
}

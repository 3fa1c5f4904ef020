/*
 * Changes player movement while safe movement is off. After vanilla collide has resolved a
 * self-driven move, ExperimentalMovement.resolveGroundContact may replace the result. Inside
 * collide, vanilla's step-up candidate heights go to ExperimentalMovement.bestStep, which gets a
 * callback that re-runs vanilla shape collision at each height. Non-players, other mover types and
 * safe mode receive the vanilla values unchanged.
 */
package de.zalnerex.smoothterrain.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.zalnerex.smoothterrain.ExperimentalMovement;
import de.zalnerex.smoothterrain.TerrainConfig;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Entity.class)
public abstract class ExperimentalMovementMixin {
    /**
     * Stands in for Entity's private static collideWithShapes. Mixin binds it to the real method,
     * so this body never runs.
     */
    @Shadow
    private static Vec3 collideWithShapes(Vec3 delta, AABB collisionBox, List<VoxelShape> potentialHits) {
        throw new AssertionError();
    }

    @WrapOperation(
            method = "move",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;")
    )
    private Vec3 smoothterrain$groundContact(Entity entity, Vec3 delta, Operation<Vec3> original,
            @Local(argsOnly = true) MoverType movementType) {
        // The vanilla result is always computed first and acts as the baseline. Only players
        // moving under MoverType.SELF have it adjusted, so pushes from other sources stay vanilla.
        var adjusted = original.call(entity, delta);
        if (!TerrainConfig.safeMovement
                && movementType == MoverType.SELF
                && entity instanceof Player player) {
            return ExperimentalMovement.resolveGroundContact(player, delta, adjusted);
        }
        return adjusted;
    }

    @WrapOperation(
            method = "collide",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;collectCandidateStepUpHeights(Lnet/minecraft/world/phys/AABB;Ljava/util/List;FF)[F")
    )
    private float[] smoothterrain$stepCandidates(
            AABB collisionBox,
            List<VoxelShape> potentialHits,
            float verticalCollision,
            float maxUpStep,
            Operation<float[]> original,
            @Local(argsOnly = true) Vec3 delta
    ) {
        // Vanilla candidates are returned as they are unless every check passes. nearTerrain gets
        // the box stretched along delta, so it covers the whole swept path and not just the start
        // position.
        var heights = original.call(collisionBox, potentialHits, verticalCollision, maxUpStep);
        // Casting this to Object is needed because the mixin class is not an Entity at compile
        // time.
        if (TerrainConfig.safeMovement
                || !((Object) this instanceof Player player)
                || !ExperimentalMovement.active(player)
                || !ExperimentalMovement.nearTerrain(player, collisionBox.expandTowards(delta))) {
            return heights;
        }

        // The lambda lets bestStep try each candidate height by colliding (delta.x, height,
        // delta.z) against the same box and shape list that vanilla used.
        return ExperimentalMovement.bestStep(heights, delta,
                height -> collideWithShapes(new Vec3(delta.x, height, delta.z), collisionBox, potentialHits));
    }
}

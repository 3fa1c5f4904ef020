/*
 * Wraps the server check for whether a move brings an entity into new collisions. The level, the
 * entity and a deferred call to the vanilla check go to TerrainCollision.validateMovement, which
 * decides the result.
 */
package de.zalnerex.smoothterrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.zalnerex.smoothterrain.TerrainCollision;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerMovementValidationMixin {
    @WrapMethod(method = "isEntityCollidingWithAnythingNew")
    private boolean smoothterrain$validateRounded(LevelReader level, Entity entity, AABB bounds, double targetX,
                                                  double targetY, double targetZ, Operation<Boolean> original) {
        // Because the vanilla check is passed as a lambda, it runs only if validateMovement
        // invokes it, and it always uses the original arguments.
        return TerrainCollision.validateMovement(level, entity,
                () -> original.call(level, entity, bounds, targetX, targetY, targetZ));
    }
}

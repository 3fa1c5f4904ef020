/*
 * Narrows LocalPlayer.suffocatesAt when rounded collisions apply. Instead of testing the whole
 * block cell, it tests only the part of the player's box that lies over that block column. In safe
 * mode, with collisions or rounding off, or in a world that allowedWorld rejects, the vanilla test
 * runs.
 */
package de.zalnerex.smoothterrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.zalnerex.smoothterrain.TerrainCollision;
import de.zalnerex.smoothterrain.TerrainConfig;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LocalPlayer.class)
public abstract class RoundedEscapeMixin {
    @WrapMethod(method = "suffocatesAt")
    private boolean smoothterrain$bodyCollision(BlockPos pos, Operation<Boolean> original) {
        var player = (LocalPlayer) (Object) this;
        if (TerrainConfig.safeMovement
                || !TerrainConfig.enabled
                || !TerrainConfig.collisions
                || TerrainConfig.rounding == 0.0
                || !TerrainCollision.allowedWorld.test(player.level())) {
            return original.call(pos);
        }

        var box = player.getBoundingBox();
        // Clips the box horizontally to the block column. A box from 10.7 to 11.3 at block x 11
        // gives 11.0 to 11.3.
        double minX = Math.max(box.minX, pos.getX());
        double maxX = Math.min(box.maxX, pos.getX() + 1);
        double minZ = Math.max(box.minZ, pos.getZ());
        double maxZ = Math.min(box.maxZ, pos.getZ() + 1);
        // If there is no horizontal overlap, for example a box that only touches a face, the
        // vanilla answer is kept.
        if (maxX <= minX || maxZ <= minZ) {
            return original.call(pos);
        }

        // Y spans the player's full box height rather than one block row. Deflating by 1.0E-7
        // keeps surfaces that merely touch from counting as collisions.
        return player.level().collidesWithSuffocatingBlock(
                player,
                new AABB(minX, box.minY, minZ, maxX, box.maxY, maxZ).deflate(1.0E-7));
    }
}

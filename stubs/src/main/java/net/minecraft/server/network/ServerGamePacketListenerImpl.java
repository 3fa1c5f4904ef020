// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's checks on a player's moves.
package net.minecraft.server.network;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ServerGamePacketListenerImpl {
    private final Player player;

    public ServerGamePacketListenerImpl(Player player) { this.player = player; }

    /** Whether a move of the player to the target is refused for ending in a block. */
    public boolean moveRejected(double targetX, double targetY, double targetZ) {
        return isEntityCollidingWithAnythingNew(player.level(), player, player.getBoundingBox(), targetX, targetY, targetZ);
    }

    /** Whether the entity's box at the target overlaps a block shape its old box did not. */
    private boolean isEntityCollidingWithAnythingNew(LevelReader level, Entity entity, AABB bounds, double targetX,
                                                     double targetY, double targetZ) {
        AABB target = bounds.move(targetX - (bounds.minX + bounds.maxX) / 2, targetY - bounds.minY,
                targetZ - (bounds.minZ + bounds.maxZ) / 2).deflate(1.0E-5);
        VoxelShape old = Shapes.create(bounds.deflate(1.0E-5));
        for (VoxelShape shape : ((Level) level).getBlockCollisions(entity, target))
            if (Shapes.joinIsNotEmpty(shape, Shapes.create(target), BooleanOp.AND)
                    && !Shapes.joinIsNotEmpty(shape, old, BooleanOp.AND)) return true;
        return false;
    }
}

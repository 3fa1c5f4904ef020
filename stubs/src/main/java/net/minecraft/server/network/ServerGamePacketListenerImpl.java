// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's checks on a player's moves.
package net.minecraft.server.network;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ServerGamePacketListenerImpl {
    private final Player player;

    public ServerGamePacketListenerImpl(Player player) { this.player = player; }

    /** Whether a move of the player to the target is refused for ending in a block. */
    public boolean moveRejected(double targetX, double targetY, double targetZ) {
        return isEntityCollidingWithAnythingNew(player.level(), player, player.getBoundingBox(), targetX, targetY, targetZ);
    }

    /**
     * Whether the entity's box at the target overlaps a block shape its old box did not. As in the
     * game's pre-move check, blocks are asked with a placement context.
     */
    private boolean isEntityCollidingWithAnythingNew(LevelReader level, Entity entity, AABB bounds, double targetX,
                                                     double targetY, double targetZ) {
        AABB target = bounds.move(targetX - (bounds.minX + bounds.maxX) / 2, targetY - bounds.minY,
                targetZ - (bounds.minZ + bounds.maxZ) / 2).deflate(1.0E-5);
        VoxelShape old = Shapes.create(bounds.deflate(1.0E-5));
        CollisionContext context = CollisionContext.placementContext(player);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(target.minX); x <= (int) Math.floor(target.maxX); x++)
            for (int y = (int) Math.floor(target.minY); y <= (int) Math.floor(target.maxY); y++)
                for (int z = (int) Math.floor(target.minZ); z <= (int) Math.floor(target.maxZ); z++) {
                    VoxelShape shape = level.getBlockState(pos.set(x, y, z)).getCollisionShape(level, pos, context).move(x, y, z);
                    if (Shapes.joinIsNotEmpty(shape, Shapes.create(target), BooleanOp.AND)
                            && !Shapes.joinIsNotEmpty(shape, old, BooleanOp.AND)) return true;
                }
        return false;
    }
}

// Stand-in for Minecraft's LocalPlayer: the client's own player.
package net.minecraft.client.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LocalPlayer extends Player {
    public LocalPlayer(Level level) { super(level); }

    /** Whether the player's box, cut to the block's column, overlaps a suffocating block. */
    public boolean suffocatesAt(BlockPos pos) {
        AABB box = getBoundingBox();
        AABB column = new AABB(pos.getX(), box.minY, pos.getZ(), pos.getX() + 1.0, box.maxY, pos.getZ() + 1.0).deflate(1.0E-7);
        return level().collidesWithSuffocatingBlock(this, column);
    }
}

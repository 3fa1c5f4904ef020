// Stand-in for Minecraft's BlockItem: an item that places its block, refused where an entity is in the way.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

public class BlockItem {
    private final Block block;

    public BlockItem(Block block) { this.block = block; }

    /** Protected in the game; public here so tests can ask. */
    public boolean canPlace(BlockPlaceContext context, BlockState stateForPlacement) {
        Player player = context.getPlayer();
        return context.getLevel().isUnobstructed(stateForPlacement, context.getClickedPos(), CollisionContext.placementContext(player));
    }
}

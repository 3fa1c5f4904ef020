// Stand-in for Minecraft's BlockPlaceContext: who places a block, in which level, at which position.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Player player;
    private final Level level;
    private final BlockPos pos;

    public BlockPlaceContext(Player player, Level level, BlockPos pos) {
        this.player = player;
        this.level = level;
        this.pos = pos;
    }

    public Player getPlayer() { return player; }
    public Level getLevel() { return level; }
    public BlockPos getClickedPos() { return pos; }
}

// Stand-in for Minecraft's BlockColors: tints for grass, leaves and water.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public static final BlockTintSource GRASS = (state, level, pos) -> 0x79C05A;
    public static final BlockTintSource FOLIAGE = (state, level, pos) -> 0x48B518;
    public static final BlockTintSource WATER = (state, level, pos) -> 0x3F76E4;

    /** The tint for the quad's tint index, or null when the block has none. */
    public BlockTintSource getTintSource(BlockState state, int index) {
        if (index != 0) return null;
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)) return GRASS;
        if (state.is(Blocks.OAK_LEAVES)) return FOLIAGE;
        if (state.is(Blocks.WATER)) return WATER;
        return null;
    }
}

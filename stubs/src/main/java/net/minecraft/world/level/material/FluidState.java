// Stand-in for Minecraft's FluidState: here water at a level, or no fluid.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only water exists here, without the falling flag that Minecraft's flowing fluids carry.
 */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(-1);
    private static final FluidState[] WATER = new FluidState[8];
    private final int level;

    private FluidState(int level) { this.level = level; }

    public static FluidState water(int level) {
        if (WATER[level] == null) WATER[level] = new FluidState(level);
        return WATER[level];
    }

    public boolean isEmpty() { return level < 0; }
    public boolean isSource() { return level == 0; }

    /** Water under water fills its cell; otherwise its surface sits at (8 - level) / 9. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return 0.0F;
        if (!level.getFluidState(pos.above()).isEmpty()) return 1.0F;
        return (8 - this.level) / 9.0F;
    }

    public BlockState createLegacyBlock() {
        return isEmpty() ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }
}

// Stand-in for Minecraft's BlockGetter: read access to blocks within a height range.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
    FluidState getFluidState(BlockPos pos);
    BlockEntity getBlockEntity(BlockPos pos);
    int getHeight();
    int getMinY();

    default int getMinSectionY() { return getMinY() >> 4; }
    default int getMaxSectionY() { return getMinY() + getHeight() - 1 >> 4; }
}

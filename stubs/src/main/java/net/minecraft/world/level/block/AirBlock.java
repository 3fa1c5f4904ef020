// Stand-in for Minecraft's AirBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class AirBlock extends Block {
    public AirBlock() { super(Fill.NONE); }

    @Override public boolean isAir() { return true; }

    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
}

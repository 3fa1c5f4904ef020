// Stand-in for Minecraft's LiquidBlock: a block holding a fluid.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    /** 0 is a source; 1 to 7 flow away from it. */
    public static final Property<Integer> LEVEL = new Property<>("level", List.of(0, 1, 2, 3, 4, 5, 6, 7));

    public LiquidBlock() { super(Fill.NONE, values(LEVEL, 0)); }

    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    @Override public FluidState getFluidState(BlockState state) { return FluidState.water(state.getValue(LEVEL)); }
}

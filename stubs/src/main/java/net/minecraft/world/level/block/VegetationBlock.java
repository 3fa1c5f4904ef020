// Stand-in for Minecraft's VegetationBlock: a plant rooted in the block below.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class VegetationBlock extends Block {
    public VegetationBlock() { super(Fill.NONE); }

    protected VegetationBlock(Map<Property<?>, Object> defaults) { super(Fill.NONE, defaults); }

    @Override public boolean hasOffset() { return true; }
}

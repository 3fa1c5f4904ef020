// Stand-in for Minecraft's BlockState: one block with its property values.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, Map<Property<?>, Object> values) { super(owner, values); }

    @Override protected BlockState asState() { return this; }
}

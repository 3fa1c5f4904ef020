// Stand-in for Minecraft's SnowLayerBlock: one to eight layers of snow.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SnowLayerBlock extends Block {
    public static final Property<Integer> LAYERS = new Property<>("layers", List.of(1, 2, 3, 4, 5, 6, 7, 8));

    public SnowLayerBlock() { super(Fill.NONE, values(LAYERS, 1)); }

    @Override public boolean isSolidRender(BlockState state) { return state.getValue(LAYERS) == 8; }

    @Override public VoxelShape getCollisionShape(BlockState state) { return box((state.getValue(LAYERS) - 1) / 8.0); }
}

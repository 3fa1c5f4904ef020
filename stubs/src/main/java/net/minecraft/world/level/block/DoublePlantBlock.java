// Stand-in for Minecraft's DoublePlantBlock: a two-block plant.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

public class DoublePlantBlock extends VegetationBlock {
    public static final Property<DoubleBlockHalf> HALF = new Property<>("half", List.of(DoubleBlockHalf.values()));

    public DoublePlantBlock() { super(values(HALF, DoubleBlockHalf.LOWER)); }
}

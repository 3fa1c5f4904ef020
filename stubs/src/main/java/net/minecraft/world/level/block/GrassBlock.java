// Stand-in for Minecraft's GrassBlock: grass that turns snowy under snow.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public class GrassBlock extends Block {
    public static final Property<Boolean> SNOWY = new Property<>("snowy", List.of(false, true));

    public GrassBlock() { super(Fill.SOLID, values(SNOWY, false)); }
}

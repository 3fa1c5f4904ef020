// Stand-in for Minecraft's BuiltInRegistries: here the block registry alone.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();

    static {
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {}
}

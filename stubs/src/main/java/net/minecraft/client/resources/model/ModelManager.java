// Stand-in for Minecraft's ModelManager: the loaded block and fluid models.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidStateModelSet;

/**
 * Both sets are built once with the manager and never replaced, unlike the game's manager, which
 * rebuilds its models on each resource reload.
 */
public class ModelManager {
    private final BlockStateModelSet blocks = new BlockStateModelSet();
    private final FluidStateModelSet fluids = new FluidStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() { return blocks; }
    public FluidStateModelSet getFluidStateModelSet() { return fluids; }
}

// Stand-in for Minecraft's BlockAndTintGetter: blocks with light and shading, for rendering.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;

public interface BlockAndTintGetter extends BlockGetter {
    CardinalLighting cardinalLighting();
    int getBrightness(LightLayer layer, BlockPos pos);
}

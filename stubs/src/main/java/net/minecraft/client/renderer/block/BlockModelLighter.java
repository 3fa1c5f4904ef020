// Stand-in for Minecraft's BlockModelLighter: packed light coordinates for block faces.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelLighter {
    /** Sky light in bits 20..23, block light (at least the state's emission) in bits 4..7. */
    public int getLightCoords(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), state.getLightEmission());
        return sky << 20 | block << 4;
    }

    /** The game drops its per-section light cache here; the stand-in reads the level each time. */
    public static void clearCache() {}
}

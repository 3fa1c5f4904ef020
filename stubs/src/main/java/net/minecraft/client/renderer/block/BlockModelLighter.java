// Stand-in for Minecraft's BlockModelLighter: packed light coordinates for block faces.
package net.minecraft.client.renderer.block;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelLighter {
    private static final ThreadLocal<Long2IntOpenHashMap> CACHE = ThreadLocal.withInitial(Long2IntOpenHashMap::new);

    /** Sky light in bits 20..23, block light (at least the state's emission) in bits 4..7. */
    public int getLightCoords(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        return CACHE.get().computeIfAbsent(pos.asLong(), _ -> {
            int sky = level.getBrightness(LightLayer.SKY, pos);
            int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), state.getLightEmission());
            return sky << 20 | block << 4;
        });
    }

    /** Forgets the light read for the last section. */
    public static void clearCache() { CACHE.get().clear(); }
}

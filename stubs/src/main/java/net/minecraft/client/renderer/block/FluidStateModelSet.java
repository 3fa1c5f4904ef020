// Stand-in for Minecraft's FluidStateModelSet: the model of each fluid; here water.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.material.FluidState;

public class FluidStateModelSet {
    private static final FluidModel WATER = new FluidModel(
            new FluidModel.Material(new TextureAtlasSprite(0.5F, 0.5625F, 0.5F, 0.5625F)), ChunkSectionLayer.TRANSLUCENT, BlockColors.WATER);

    /**
     * Every fluid that is not empty, lava included, gets the water model in this stub, unlike the
     * game, which has a separate model for lava.
     */
    public FluidModel get(FluidState state) {
        if (state.isEmpty()) throw new IllegalArgumentException("No model for an empty fluid");
        return WATER;
    }
}

// Stand-in for Minecraft's RenderSectionRegion: a section compile's read-only view of the level.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.CardinalLighting;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class RenderSectionRegion implements BlockAndTintGetter {
    private final Level level;

    public RenderSectionRegion(Level level) { this.level = level; }

    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    @Override public FluidState getFluidState(BlockPos pos) { return level.getFluidState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinY() { return level.getMinY(); }
    @Override public CardinalLighting cardinalLighting() { return CardinalLighting.DEFAULT; }

    /** Sky light is full under open sky and dark under an opaque block; block light is the emission here. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // This is only the block's own emission, with no light spreading from nearby sources as
        // the game's light engine gives.
        if (layer == LightLayer.BLOCK) return getBlockState(pos).getLightEmission();
        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
        // Sky light is all or nothing here, found by scanning upward for a solid-render block,
        // with no falloff from the light engine.
        for (int y = pos.getY() + 1; y < getMinY() + getHeight(); y++)
            if (getBlockState(above.set(pos.getX(), y, pos.getZ())).isSolidRender()) return 0;
        return 15;
    }
}

// Stand-in for Sodium's LevelSlice: the copy of the level around a section that Sodium meshes from.
package net.caffeinemc.mods.sodium.client.world;

import java.util.List;

import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSectionCache;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.CardinalLighting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.FluidState;

public class LevelSlice implements BlockAndTintGetter {
    private final Level level;
    private BoundingBox volume;

    public LevelSlice(Level level) { this.level = level; }

    /** Copies the section and its neighbours; the volume reaches one block past the section. */
    public static ChunkRenderContext prepare(Level level, SectionPos pos, ClonedChunkSectionCache cache) {
        ClonedChunkSection[] sections = new ClonedChunkSection[27];
        int index = 0;
        for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) for (int x = -1; x <= 1; x++)
            sections[index++] = cache.acquire(pos.x() + x, pos.y() + y, pos.z() + z);
        BoundingBox volume = new BoundingBox(pos.minBlockX() - 1, pos.minBlockY() - 1, pos.minBlockZ() - 1,
                pos.maxBlockX() + 1, pos.maxBlockY() + 1, pos.maxBlockZ() + 1);
        return new ChunkRenderContext(pos, sections, volume, List.of());
    }

    /** Reads the context's volume from here on. */
    public void copyData(ChunkRenderContext context) { volume = context.getVolume(); }

    /** Air outside the copied volume. */
    public BlockState getBlockState(int x, int y, int z) {
        if (x < volume.minX() || y < volume.minY() || z < volume.minZ() || x > volume.maxX() || y > volume.maxY() || z > volume.maxZ())
            return Blocks.AIR.defaultBlockState();
        return level.getBlockState(new BlockPos(x, y, z));
    }

    @Override public BlockState getBlockState(BlockPos pos) { return getBlockState(pos.getX(), pos.getY(), pos.getZ()); }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return null; }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinY() { return level.getMinY(); }
    @Override public CardinalLighting cardinalLighting() { return CardinalLighting.DEFAULT; }

    /** Sky light is full unless an opaque block of the slice lies above; block light is the emission here. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) return getBlockState(pos).getLightEmission();
        for (int y = pos.getY() + 1; y <= volume.maxY(); y++)
            if (getBlockState(pos.getX(), y, pos.getZ()).isSolidRender()) return 0;
        return 15;
    }
}

// Stand-in for Sodium's LevelSlice: the copy of the level around a section that Sodium meshes from.
package net.caffeinemc.mods.sodium.client.world;

import java.util.List;

import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSectionCache;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class LevelSlice {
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
}

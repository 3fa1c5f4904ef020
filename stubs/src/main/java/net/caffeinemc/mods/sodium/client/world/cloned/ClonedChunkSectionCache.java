// Stand-in for Sodium's ClonedChunkSectionCache: hands out section copies.
package net.caffeinemc.mods.sodium.client.world.cloned;

import net.minecraft.core.SectionPos;

public class ClonedChunkSectionCache {
    public ClonedChunkSection acquire(int x, int y, int z) { return new ClonedChunkSection(new SectionPos(x, y, z)); }
}

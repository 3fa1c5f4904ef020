// Stand-in for Sodium's ClonedChunkSection: a copy of one section for meshing off-thread.
package net.caffeinemc.mods.sodium.client.world.cloned;

import net.minecraft.core.SectionPos;

public record ClonedChunkSection(SectionPos position) {
}

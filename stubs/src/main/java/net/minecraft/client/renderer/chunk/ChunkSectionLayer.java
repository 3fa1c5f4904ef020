// Stand-in for Minecraft's ChunkSectionLayer: the render layers of a section.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT
}

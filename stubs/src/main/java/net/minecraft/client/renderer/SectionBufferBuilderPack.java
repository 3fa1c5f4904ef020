// Stand-in for Minecraft's SectionBufferBuilderPack: hands out one buffer per layer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

public class SectionBufferBuilderPack {
    public BufferBuilder begin(ChunkSectionLayer layer) { return new BufferBuilder(); }
}

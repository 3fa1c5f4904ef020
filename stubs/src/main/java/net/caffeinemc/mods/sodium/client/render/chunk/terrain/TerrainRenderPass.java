// Stand-in for Sodium's TerrainRenderPass: one pass of terrain drawing, with its own buffers.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public class TerrainRenderPass {
}

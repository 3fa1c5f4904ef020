// Stand-in for Sodium's BlockRenderer: renders block models in Sodium's meshing.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

public class BlockRenderer {
    private final boolean cutoutLeaves;

    public BlockRenderer(boolean cutoutLeaves) { this.cutoutLeaves = cutoutLeaves; }
}

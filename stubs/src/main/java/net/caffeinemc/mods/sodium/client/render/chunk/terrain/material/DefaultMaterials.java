// Stand-in for Sodium's DefaultMaterials: the material of each chunk layer, each in its own pass.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

public final class DefaultMaterials {
    public static final Material SOLID = new Material(new TerrainRenderPass());
    public static final Material CUTOUT = new Material(new TerrainRenderPass());
    public static final Material TRANSLUCENT = new Material(new TerrainRenderPass());

    private DefaultMaterials() {}

    public static Material forChunkLayer(ChunkSectionLayer layer) {
        return switch (layer) {
            case SOLID -> SOLID;
            case CUTOUT -> CUTOUT;
            case TRANSLUCENT -> TRANSLUCENT;
        };
    }
}

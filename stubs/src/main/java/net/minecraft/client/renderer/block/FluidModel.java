// Stand-in for Minecraft's FluidModel: a fluid's still texture, layer and tint.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public record FluidModel(Material stillMaterial, ChunkSectionLayer layer, BlockTintSource tintSource) {
    public record Material(TextureAtlasSprite sprite) {}
}

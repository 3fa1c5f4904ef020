// Stand-in for Minecraft's TextureAtlasSprite: a rectangle of the block atlas.
package net.minecraft.client.renderer.texture;

public record TextureAtlasSprite(float u0, float u1, float v0, float v1) {
    public float getU(float offset) { return u0 + (u1 - u0) * offset; }
    public float getV(float offset) { return v0 + (v1 - v0) * offset; }
}

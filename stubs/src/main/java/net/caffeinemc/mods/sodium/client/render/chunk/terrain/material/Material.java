// Stand-in for Sodium's Material: how a quad is drawn, and in which pass.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public class Material {
    public final TerrainRenderPass pass;

    public Material(TerrainRenderPass pass) { this.pass = pass; }
}

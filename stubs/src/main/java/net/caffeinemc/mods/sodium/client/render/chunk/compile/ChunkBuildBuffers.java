// Stand-in for Sodium's ChunkBuildBuffers: a task's model builders, one per render pass.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import java.util.IdentityHashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkModelBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;

public class ChunkBuildBuffers {
    private final Map<TerrainRenderPass, ChunkModelBuilder> builders = new IdentityHashMap<>();

    /** The builder of the material's pass, begun on first use. */
    public ChunkModelBuilder get(Material material) {
        return builders.computeIfAbsent(material.pass, _ -> new ChunkModelBuilder());
    }
}

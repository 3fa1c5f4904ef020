// Stand-in for Sodium's ChunkModelBuilder: one render pass's quads, by facing.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

public class ChunkModelBuilder {
    /** Each finished quad, under its facing. */
    public final Map<ModelQuadFacing, List<ChunkVertexEncoder.Vertex[]>> quads = new EnumMap<>(ModelQuadFacing.class);
    private final ChunkVertexConsumer fallback = new ChunkVertexConsumer(this);

    /** Keeps a copy of the quad, as Sodium encodes it into the facing's buffer. */
    public void push(ChunkVertexEncoder.Vertex[] vertices, ModelQuadFacing facing) {
        ChunkVertexEncoder.Vertex[] quad = new ChunkVertexEncoder.Vertex[4];
        for (int i = 0; i < 4; i++) quad[i] = vertices[i].copy();
        quads.computeIfAbsent(facing, _ -> new ArrayList<>()).add(quad);
    }

    /** The consumer for geometry drawn through a VertexConsumer; the stand-in encodes every material alike. */
    public ChunkVertexConsumer asFallbackVertexConsumer(Material material, TranslucentGeometryCollector collector) {
        return fallback;
    }
}

// Stand-in for Sodium's ChunkVertexConsumer: buffers four vertices and hands on each finished quad.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

public class ChunkVertexConsumer implements VertexConsumer {
    private final ChunkVertexEncoder.Vertex[] vertices = new ChunkVertexEncoder.Vertex[4];
    private int vertexIndex;
    private int packedNormal;
    /** Each finished quad, as the model builder receives it. */
    public final List<ChunkVertexEncoder.Vertex[]> quads = new ArrayList<>();

    public ChunkVertexConsumer() {
        for (int i = 0; i < 4; i++) vertices[i] = new ChunkVertexEncoder.Vertex();
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                          float normalX, float normalY, float normalZ) {
        ChunkVertexEncoder.Vertex vertex = vertices[vertexIndex];
        vertex.x = x;
        vertex.y = y;
        vertex.z = z;
        vertex.color = color;
        vertex.u = u;
        vertex.v = v;
        vertex.light = light;
        packedNormal = (byte) (normalX * 127) & 0xFF | ((byte) (normalY * 127) & 0xFF) << 8 | ((byte) (normalZ * 127) & 0xFF) << 16;
        potentiallyEndVertex();
    }

    @Override public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        throw new UnsupportedOperationException("Chunk buffers take whole vertices");
    }
    @Override public VertexConsumer setColor(int color) { return this; }
    @Override public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
    @Override public VertexConsumer setLineWidth(float width) { return this; }

    /** After the fourth vertex, the quad goes to the builder under its facing. */
    private VertexConsumer potentiallyEndVertex() {
        if (++vertexIndex == 4) {
            ModelQuadFacing facing = ModelQuadFacing.fromPackedNormal(packedNormal);
            ChunkVertexEncoder.Vertex[] quad = new ChunkVertexEncoder.Vertex[4];
            for (int i = 0; i < 4; i++) {
                ChunkVertexEncoder.Vertex copy = quad[i] = new ChunkVertexEncoder.Vertex();
                copy.x = vertices[i].x; copy.y = vertices[i].y; copy.z = vertices[i].z;
                copy.color = vertices[i].color; copy.u = vertices[i].u; copy.v = vertices[i].v; copy.light = vertices[i].light;
            }
            if (facing != null) quads.add(quad);
            vertexIndex = 0;
        }
        return this;
    }
}

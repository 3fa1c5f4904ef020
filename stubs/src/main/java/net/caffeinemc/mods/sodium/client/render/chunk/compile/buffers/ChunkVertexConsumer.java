// Stand-in for Sodium's ChunkVertexConsumer: buffers four vertices and hands on each finished quad.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

public class ChunkVertexConsumer implements VertexConsumer {
    private final ChunkVertexEncoder.Vertex[] vertices = new ChunkVertexEncoder.Vertex[4];
    private int vertexIndex;
    private int packedNormal;
    private final ChunkModelBuilder modelBuilder;

    public ChunkVertexConsumer(ChunkModelBuilder modelBuilder) {
        this.modelBuilder = modelBuilder;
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

    /**
     * Only the eleven-argument addVertex fills a vertex here: this overload throws and setColor,
     * setNormal and setLineWidth do nothing, unlike Sodium, whose consumer also builds vertices
     * from attributes set one call at a time.
     */
    @Override public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        throw new UnsupportedOperationException("Chunk buffers take whole vertices");
    }
    @Override public VertexConsumer setColor(int color) { return this; }
    @Override public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
    @Override public VertexConsumer setLineWidth(float width) { return this; }

    /** After the fourth vertex, the quad goes to the builder under its facing. */
    private VertexConsumer potentiallyEndVertex() {
        if (++vertexIndex == 4) {
            modelBuilder.push(vertices, ModelQuadFacing.fromPackedNormal(packedNormal));
            vertexIndex = 0;
        }
        return this;
    }
}

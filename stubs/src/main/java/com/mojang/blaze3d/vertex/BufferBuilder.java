// Stand-in for Blaze3D's BufferBuilder: collects block vertices for one layer.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    public record Vertex(float x, float y, float z, int color, float u, float v, int light,
                         float normalX, float normalY, float normalZ) {}

    private final List<Vertex> vertices = new ArrayList<>();

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                          float normalX, float normalY, float normalZ) {
        vertices.add(new Vertex(x, y, z, color, u, v, light, normalX, normalY, normalZ));
    }

    /** A line vertex, moved by the pose; its colour and normal are not kept. */
    @Override public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        addVertex(pose.x() + x, pose.y() + y, pose.z() + z, -1, 0, 0, 0, 0, 0, 0, 0);
        return this;
    }
    @Override public VertexConsumer setColor(int color) { return this; }
    @Override public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
    @Override public VertexConsumer setLineWidth(float width) { return this; }

    /** The built mesh, or null when nothing was drawn. */
    public MeshData build() {
        return vertices.isEmpty() ? null : new MeshData(vertices);
    }
}

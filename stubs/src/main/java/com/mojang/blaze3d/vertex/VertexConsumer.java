// Stand-in for Blaze3D's VertexConsumer: receives vertices.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** A whole block vertex: position, colour, texture, overlay, light and normal. */
    void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                   float normalX, float normalY, float normalZ);

    /** A line vertex, whose attributes follow through the setters. */
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);
    VertexConsumer setColor(int color);
    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
    VertexConsumer setLineWidth(float width);
}

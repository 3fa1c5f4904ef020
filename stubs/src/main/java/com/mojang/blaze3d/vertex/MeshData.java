// Stand-in for Blaze3D's MeshData: the built vertices of one layer, released on close.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class MeshData implements AutoCloseable {
    private final List<BufferBuilder.Vertex> vertices;
    private boolean closed;

    MeshData(List<BufferBuilder.Vertex> vertices) { this.vertices = List.copyOf(vertices); }

    public List<BufferBuilder.Vertex> vertices() { return vertices; }
    public boolean isClosed() { return closed; }

    @Override public void close() { closed = true; }
}

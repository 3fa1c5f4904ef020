// Stand-in for Sodium's ChunkVertexEncoder: the vertex Sodium buffers for a chunk mesh.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

public interface ChunkVertexEncoder {
    class Vertex {
        public float x, y, z;
        public int color;
        public float u, v;
        public int light;
    }
}

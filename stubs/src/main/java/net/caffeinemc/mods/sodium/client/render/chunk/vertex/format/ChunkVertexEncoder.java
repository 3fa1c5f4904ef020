// Stand-in for Sodium's ChunkVertexEncoder: the vertex Sodium buffers for a chunk mesh.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

import net.irisshaders.iris.vertices.sodium.terrain.ChunkVertexExtension;

public interface ChunkVertexEncoder {
    class Vertex implements ChunkVertexExtension, Cloneable {
        public float x, y, z;
        public int color;
        public float u, v;
        public int light;
        /** Iris's block context: the block's id, its emission, whether it is a fluid, and its place in the section. */
        public int blockId;
        public byte emission, fluid;
        public int localX, localY, localZ;

        @Override
        public void iris$setData(byte emission, byte fluid, int blockId, int x, int y, int z) {
            this.emission = emission;
            this.fluid = fluid;
            this.blockId = blockId;
            localX = x;
            localY = y;
            localZ = z;
        }

        public Vertex copy() {
            try {
                return (Vertex) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

// Stand-in for Iris's ChunkVertexExtension: block context that Iris adds to Sodium's chunk vertices.
package net.irisshaders.iris.vertices.sodium.terrain;

public interface ChunkVertexExtension {
    void iris$setData(byte emission, byte fluid, int blockId, int x, int y, int z);
}

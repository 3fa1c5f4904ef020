// Stand-in for Iris's BlockSensitiveBufferBuilder: a buffer told which block its next vertices belong to.
package net.irisshaders.iris.vertices;

public interface BlockSensitiveBufferBuilder {
    void beginBlock(int blockId, byte fluid, byte emission, int x, int y, int z);
    void endBlock();
}

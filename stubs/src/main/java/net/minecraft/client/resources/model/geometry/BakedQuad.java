// Stand-in for Minecraft's BakedQuad: four positioned, textured corners facing one way.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public record BakedQuad(Vector3fc[] positions, long[] packedUVs, Direction direction, MaterialInfo materialInfo) {
    public record MaterialInfo(int tintIndex, int lightEmission, ChunkSectionLayer layer) {}

    public Vector3fc position(int corner) { return positions[corner]; }
    public long packedUV(int corner) { return packedUVs[corner]; }
}

// Stand-in for Minecraft's BlockStateModelPart: quads by the face that culls them.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    /** The quads culled by the face, or with null the quads no face culls. */
    List<BakedQuad> getQuads(Direction cullFace);
}

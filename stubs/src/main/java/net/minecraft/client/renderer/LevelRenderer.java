// Stand-in for Minecraft's LevelRenderer: rebuilds chunks and draws the block outline.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;

public class LevelRenderer {
    private int rebuilds;

    /** Drops every compiled section so all are built again; counted. */
    public void allChanged() { rebuilds++; }

    public int rebuilds() { return rebuilds; }

    /** Draws the twelve edges of the block's unit box, relative to the block. */
    public void submitHitOutline(PoseStack poseStack, SubmitNodeCollector nodeCollector, RenderType outlineRenderType,
                                 BlockOutlineRenderState blockOutlineRenderState, int color, float lineWidth, boolean seeThrough) {
        nodeCollector.submitCustomGeometry(poseStack, outlineRenderType, (pose, buffer) -> {
            for (int axis = 0; axis < 3; axis++)
                for (int edge = 0; edge < 4; edge++) {
                    float[] p = new float[3];
                    p[(axis + 1) % 3] = edge & 1;
                    p[(axis + 2) % 3] = edge >> 1;
                    for (int end = 0; end < 2; end++) {
                        p[axis] = end;
                        buffer.addVertex(pose, p[0], p[1], p[2]).setColor(color)
                                .setNormal(pose, axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0).setLineWidth(lineWidth);
                    }
                }
        });
    }
}

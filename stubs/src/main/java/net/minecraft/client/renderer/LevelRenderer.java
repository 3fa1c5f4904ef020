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

    public void submitHitOutline(PoseStack poseStack, SubmitNodeCollector nodeCollector, RenderType outlineRenderType,
                                 BlockOutlineRenderState blockOutlineRenderState, int color, float lineWidth, boolean seeThrough) {
    }
}

/*
 * Lets TerrainSelection draw its own block hit outline in place of the vanilla one. Before
 * LevelRenderer submits the outline, the pose stack, collector, render type, targeted position,
 * colour and line width are passed to TerrainSelection.submit. When it returns true, the vanilla
 * outline is cancelled. The seeThrough flag is not forwarded.
 */
package de.zalnerex.smoothterrain.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import de.zalnerex.smoothterrain.TerrainSelection;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class OutlineMixin {
    @Inject(method = "submitHitOutline", at = @At("HEAD"), cancellable = true)
    private void smoothterrain$outline(PoseStack poseStack, SubmitNodeCollector nodeCollector, RenderType outlineRenderType,
                                       BlockOutlineRenderState blockOutlineRenderState, int color, float lineWidth, boolean seeThrough,
                                       CallbackInfo ci) {
        // Injected at HEAD with cancellable set, so cancelling skips the whole vanilla outline
        // once TerrainSelection reports that it drew one.
        if (TerrainSelection.submit(poseStack, nodeCollector, outlineRenderType, blockOutlineRenderState.pos(), color, lineWidth)) {
            ci.cancel();
        }
    }
}

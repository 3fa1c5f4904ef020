// Stand-in for Minecraft's BlockOutlineRenderState: the outlined block.
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;

public record BlockOutlineRenderState(BlockPos pos) {
}

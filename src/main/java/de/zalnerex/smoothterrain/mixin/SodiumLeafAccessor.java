/*
 * Exposes Sodium BlockRenderer's cutoutLeaves field through a generated getter. remap is false
 * because the target is not a Minecraft class.
 */
package de.zalnerex.smoothterrain.mixin;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = BlockRenderer.class, remap = false)
public interface SodiumLeafAccessor {
    @Accessor("cutoutLeaves")
    boolean smoothterrain$cutoutLeaves();
}

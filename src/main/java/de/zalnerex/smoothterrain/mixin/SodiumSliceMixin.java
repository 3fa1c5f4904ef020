package de.zalnerex.smoothterrain.mixin;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSectionCache;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Expands Sodium's chunk render context volume so smoothing can query the 5-block halo we need.
 */
@Mixin(value = LevelSlice.class, remap = false)
public abstract class SodiumSliceMixin {

    // Replace the context volume after Sodium builds it so the halo available to chunk meshing grows by 5 blocks on each side
    @Inject(method = "prepare", at = @At("RETURN"), cancellable = true)
    private static void smoothterrain$halo(Level world, SectionPos section, ClonedChunkSectionCache cache, CallbackInfoReturnable<ChunkRenderContext> ci) {
        ChunkRenderContext ctx = ci.getReturnValue();
        // A null context is passed through untouched, so no widened volume is built for it.
        if (ctx == null) return;
        // Inclusive block bounds widened by 5 on every side. For section x=2, blocks 32..47 become
        // 27..52, so each axis spans 26 blocks instead of 16.
        BoundingBox big = new BoundingBox(
                section.minBlockX() - 5, section.minBlockY() - 5, section.minBlockZ() - 5,
                section.maxBlockX() + 5, section.maxBlockY() + 5, section.maxBlockZ() + 5);
        // Origin, sections and renderers are reused from Sodium's context, so only the volume
        // changes.
        ci.setReturnValue(new ChunkRenderContext(ctx.getOrigin(), ctx.getSections(), big, ctx.getRenderers()));
    }
}

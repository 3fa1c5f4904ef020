/*
 * Hooks vanilla section compilation so smooth terrain is drawn into the same layer buffers and the
 * cubes it replaces are hidden. Each compile call opens a bake scope, a plant-offset scope and a
 * RenderResources, stored per thread. Every MeshData that compile builds is registered with those
 * resources. Just before the block loop starts, TerrainMeshRenderer.render emits the smooth mesh
 * through vanilla's getOrBeginLayer. Inside the loop, the render-shape and solid-render checks are
 * altered for replaced cubes. The resources are committed only when compile returns normally.
 */
package de.zalnerex.smoothterrain.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;

import de.zalnerex.smoothterrain.RenderResources;
import de.zalnerex.smoothterrain.TerrainConfig;
import de.zalnerex.smoothterrain.TerrainMeshRenderer;
import de.zalnerex.smoothterrain.TerrainPlantOffsets;

import java.util.Map;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.block.BlockModelLighter;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SectionCompiler.class)
public abstract class SectionCompilerMixin {
    /**
     * The compiler's own model set, passed unchanged to TerrainMeshRenderer so that smooth faces
     * use the same models as vanilla blocks.
     */
    @Shadow
    @Final
    private BlockStateModelSet blockModelSet;
    /**
     * The compiler's block colour provider, handed on so smooth faces are tinted the same way as
     * the cubes they replace.
     */
    @Shadow
    @Final
    private BlockColors blockColors;
    /**
     * The compiler's leaf cutout setting, forwarded so smooth leaves follow the same choice.
     */
    @Shadow
    @Final
    private boolean cutoutLeaves;

    /**
     * Holds the resources of the compile call running on this thread. It is null outside a wrapped
     * compile, and ThreadLocal keeps calls on different threads apart.
     */
    @Unique
    private static final ThreadLocal<RenderResources> smoothterrain$resources = new ThreadLocal<>();

    @WrapMethod(method = "compile")
    private SectionCompiler.Results smoothterrain$scope(SectionPos sectionPos, RenderSectionRegion region,
                                                        VertexSorting vertexSorting, SectionBufferBuilderPack buffers,
                                                        Operation<SectionCompiler.Results> original) {
        // The previous value is saved so that a nested compile on the same thread restores its
        // caller's resources instead of clearing them.
        RenderResources parentResources = smoothterrain$resources.get();
        // Try-with-resources closes resources, then plantOffsets, then bake. This happens even
        // when compile throws, so no scope outlives the call.
        try (var bake = TerrainConfig.openBake();
             var plantOffsets = TerrainPlantOffsets.openScope();
             var resources = new RenderResources()) {
            smoothterrain$resources.set(resources);
            SectionCompiler.Results results;
            try {
                results = original.call(sectionPos, region, vertexSorting, buffers);
            } finally {
                // The lighter cache is cleared in a finally block, so it is reset even when the
                // vanilla compile fails.
                BlockModelLighter.clearCache();
            }
            // Reached only if the original call returned. On an exception, resources close without
            // being committed.
            resources.commit();
            return results;
        } finally {
            // With no outer compile, the entry is removed rather than set to null, so no stale
            // value stays on the thread.
            if (parentResources == null) {
                smoothterrain$resources.remove();
            } else {
                smoothterrain$resources.set(parentResources);
            }
        }
    }

    @WrapOperation(method = "compile", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/BufferBuilder;build()Lcom/mojang/blaze3d/vertex/MeshData;"))
    private MeshData smoothterrain$ownMesh(BufferBuilder builder, Operation<MeshData> original) {
        // Build always runs first. The mesh is tracked only inside a wrapped compile; elsewhere it
        // passes through unchanged.
        MeshData mesh = original.call(builder);
        RenderResources resources = smoothterrain$resources.get();
        return resources == null ? mesh : resources.track(mesh);
    }

    @SuppressWarnings("InvalidInjectorMethodSignature")
    @Inject(
            method = "compile",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;betweenClosed(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)Ljava/lang/Iterable;")
    )
    private void smoothterrain$mesh(SectionPos sectionPos, RenderSectionRegion region, VertexSorting vertexSorting,
                                    SectionBufferBuilderPack buffers, CallbackInfoReturnable<SectionCompiler.Results> ci,
                                    @Local Map<ChunkSectionLayer, BufferBuilder> builders) {
        // Runs just before compile calls BlockPos.betweenClosed. The lambda uses vanilla
        // getOrBeginLayer with compile's local builders map, so smooth geometry lands in the same
        // per-layer builders as cube geometry.
        TerrainMeshRenderer.render(sectionPos, region, blockModelSet, blockColors, cutoutLeaves,
                layer -> getOrBeginLayer(builders, buffers, layer));
    }

    /**
     * Bound to SectionCompiler's own method, which returns the existing builder for a layer or
     * begins one in the map.
     */
    @Shadow
    protected abstract BufferBuilder getOrBeginLayer(Map<ChunkSectionLayer, BufferBuilder> builders,
                                                     SectionBufferBuilderPack buffers, ChunkSectionLayer layer);

    /**
     * The ordinal 2 BlockPos is the third BlockPos local in compile, and it is the position that
     * replacesCube is checked against.
     */
    @ModifyExpressionValue(
            method = "compile",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;getRenderShape()Lnet/minecraft/world/level/block/RenderShape;"))
    private RenderShape smoothterrain$replaceCubes(RenderShape original, @Local BlockState state,
                                                   @Local(ordinal = 2) BlockPos pos) {
        // Smoothed blocks and snow replaced by plant offsets become invisible only when bake is
        // enabled with nonzero rounding.
        return TerrainMeshRenderer.replacesCube(state, pos) ? RenderShape.INVISIBLE : original;
    }

    @ModifyExpressionValue(
            method = "compile",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;isSolidRender()Z"))
    private boolean smoothterrain$visibility(boolean original, @Local BlockState state,
                                             @Local(ordinal = 2) BlockPos pos) {
        // A replaced cube reports not solid unless TerrainPlantOffsets.enclosed() is true, so
        // whatever compile uses isSolidRender for does not treat that cube as a full opaque block.
        // If the original value is false, the result stays false.
        return (TerrainPlantOffsets.enclosed() || !TerrainMeshRenderer.replacesCube(state, pos)) && original;
    }

}

/*
 * Hooks Sodium's meshing of one section in four places. The whole execute call runs inside a bake
 * scope and a plant-offset scope. After the block renderer is prepared, TerrainMeshRenderer emits
 * the smooth mesh into Sodium's buffers. Inside the per-block loop, blocks whose cube the mesh
 * replaces get an INVISIBLE render shape and, unless enclosed() is true, read as not solid. The
 * scopes enclose every other hook, so the mesh and both loop checks see the same pinned
 * classification and rounding for the whole section.
 */
package de.zalnerex.smoothterrain.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;

import de.zalnerex.smoothterrain.TerrainConfig;
import de.zalnerex.smoothterrain.TerrainMeshRenderer;
import de.zalnerex.smoothterrain.TerrainPlantOffsets;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderCache;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector;
import net.caffeinemc.mods.sodium.client.util.task.CancellationToken;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Does for Sodium's section meshing what SectionCompilerMixin does for vanilla's compile. remap is
 * off because Sodium's names are not Minecraft mappings.
 */
@Mixin(value = ChunkBuilderMeshingTask.class, remap = false)
public abstract class SodiumMeshingMixin {
    /**
     * Shadow of the task's own render context; its origin is the section position handed to the
     * mesh renderer.
     */
    @Shadow
    @Final
    private ChunkRenderContext renderContext;

    /**
     * WrapMethod encloses the entire body of execute, so the scopes opened here are already set on
     * the worker thread when the injections below run.
     */
    @WrapMethod(method = "execute")
    private ChunkBuildOutput smoothterrain$scope(ChunkBuildContext buildContext, CancellationToken cancellationToken,
                                                 Operation<ChunkBuildOutput> original) {
        // Try-with-resources closes plantOffsets, then bake, even when execute throws, so no pin
        // outlives this call on the thread. If a bake scope is already open, openBake keeps the
        // outer one's values.
        try (var bake = TerrainConfig.openBake();
             var plantOffsets = TerrainPlantOffsets.openScope()) {
            return original.call(buildContext, cancellationToken);
        }
    }

    /**
     * Runs once the block renderer is prepared, right before Sodium's per-block loop. The smooth
     * mesh goes into the fallback consumers of the layers' materials.
     */
    @Inject(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/pipeline/BlockRenderer;prepare(Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildBuffers;Lnet/caffeinemc/mods/sodium/client/world/LevelSlice;Lnet/caffeinemc/mods/sodium/client/render/chunk/translucent_sorting/TranslucentGeometryCollector;)V", shift = At.Shift.AFTER)
    )
    private void smoothterrain$mesh(ChunkBuildContext buildContext, CancellationToken cancellationToken,
                                    CallbackInfoReturnable<ChunkBuildOutput> ci,
                                    @Local TranslucentGeometryCollector collector) {
        BlockRenderCache cache = buildContext.cache;
        // The layer function maps each chunk layer to Sodium's default material and returns that
        // material's fallback vertex consumer, carrying the translucent collector taken from
        // execute's locals. The leaves flag is read from Sodium's block renderer through
        // SodiumLeafAccessor.
        TerrainMeshRenderer.render(renderContext.getOrigin(), cache.getWorldSlice(), cache.getBlockModels(),
                Minecraft.getInstance().getBlockColors(),
                ((SodiumLeafAccessor) cache.getBlockRenderer()).smoothterrain$cutoutLeaves(),
                layer -> buildContext.buffers.get(DefaultMaterials.forChunkLayer(layer))
                        .asFallbackVertexConsumer(DefaultMaterials.forChunkLayer(layer), collector));
    }

    /**
     * The same rule as SectionCompilerMixin's. Ordinal 0 binds the first MutableBlockPos local, the
     * block's position; Sodium's second one is the model offset.
     */
    @ModifyExpressionValue(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;getRenderShape()Lnet/minecraft/world/level/block/RenderShape;"))
    private RenderShape smoothterrain$replaceCubes(RenderShape original, @Local BlockState state,
                                                   @Local(ordinal = 0) BlockPos.MutableBlockPos pos) {
        // INVISIBLE keeps Sodium from drawing the block's model where the smooth mesh already
        // covers it; any other block keeps the shape it had.
        return TerrainMeshRenderer.replacesCube(state, pos) ? RenderShape.INVISIBLE : original;
    }

    /**
     * Because of the && with original, this hook can only turn true into false and never makes a
     * non-solid block solid.
     */
    @ModifyExpressionValue(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;isSolidRender()Z"))
    private boolean smoothterrain$visibility(boolean original, @Local BlockState state,
                                             @Local(ordinal = 0) BlockPos.MutableBlockPos pos) {
        // The same rule as SectionCompilerMixin's.
        return (TerrainPlantOffsets.enclosed() || !TerrainMeshRenderer.replacesCube(state, pos)) && original;
    }
}

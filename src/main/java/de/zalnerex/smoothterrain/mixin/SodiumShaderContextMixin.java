/*
 * Tags vertices emitted through Sodium's ChunkVertexConsumer with shader context data. beginShader
 * stores an id, fluid and emission bytes and block coordinates. While active, each vertex in the
 * array is passed to ShaderContexts.vertex with those values at the point where
 * potentiallyEndVertex looks up the quad facing. endShader clears the flag and resets every vertex
 * with id -1 and zeros, so calls must be paired, and everything emitted between them carries the
 * stored context.
 */
package de.zalnerex.smoothterrain.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import de.zalnerex.smoothterrain.ShaderContexts;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkVertexConsumer;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChunkVertexConsumer.class, remap = false)
public abstract class SodiumShaderContextMixin implements ShaderContexts.Receiver {
    @Shadow
    @Final
    private ChunkVertexEncoder.Vertex[] vertices;

    /**
     * False until beginShader and again after endShader; while false, the hook leaves vertices
     * alone.
     */
    @Unique
    private boolean smoothterrain$active;
    @Unique
    private int smoothterrain$id;
    @Unique
    private int smoothterrain$x;
    @Unique
    private int smoothterrain$y;
    @Unique
    private int smoothterrain$z;
    @Unique
    private byte smoothterrain$fluid;
    @Unique
    private byte smoothterrain$emission;

    @Override
    public void smoothterrain$beginShader(int id, byte fluid, byte emission, int x, int y, int z) {
        smoothterrain$active = true;
        smoothterrain$id = id;
        smoothterrain$fluid = fluid;
        smoothterrain$emission = emission;
        smoothterrain$x = x;
        smoothterrain$y = y;
        smoothterrain$z = z;
    }

    /**
     * Fires where potentiallyEndVertex calls ModelQuadFacing.fromPackedNormal, so the context is
     * written before that call runs.
     */
    @Inject(
            method = "potentiallyEndVertex",
            at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/model/quad/properties/ModelQuadFacing;fromPackedNormal(I)Lnet/caffeinemc/mods/sodium/client/model/quad/properties/ModelQuadFacing;")
    )
    private void smoothterrain$shaderVertices(CallbackInfoReturnable<VertexConsumer> cir) {
        if (!smoothterrain$active) {
            return;
        }
        // Walks the whole array, not only the vertices of the current quad, so every slot carries
        // the active context.
        for (var vertex : vertices) {
            ShaderContexts.vertex(vertex, smoothterrain$id, smoothterrain$fluid, smoothterrain$emission,
                    smoothterrain$x, smoothterrain$y, smoothterrain$z);
        }
    }

    @Override
    public void smoothterrain$endShader() {
        smoothterrain$active = false;
        // The vertices array is a final field that is reused. Resetting every slot to id -1 stops
        // the last context from carrying into vertices emitted after endShader.
        for (var vertex : vertices) {
            ShaderContexts.vertex(vertex, -1, (byte) 0, (byte) 0, 0, 0, 0);
        }
    }
}

/*
 * Forwards per-block shader context to Iris through method handles that are resolved by name once,
 * at class load. When Iris is not loaded or a lookup fails, IRIS is null, capture returns NONE,
 * and every call returns early. capture snapshots Iris's block-state id map together with an
 * origin. begin and end then bracket one block's vertices on a buffer, passing its id, fluid flag,
 * light emission and position relative to that origin. vertex writes the same data onto one vertex
 * object.
 */
package de.zalnerex.smoothterrain;

import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.LoggerFactory;

/**
 * Passes block context for generated terrain on to Iris. The dependency is
 * optional and resolved by name, so this does nothing when Iris is absent.
 */
public final class ShaderContexts {
    /**
     * A buffer implementing this receives the context directly and is preferred over the Iris
     * class check.
     */
    public interface Receiver {
        void smoothterrain$beginShader(int id, byte fluid, byte emission, int x, int y, int z);
        void smoothterrain$endShader();
    }

    /**
     * The handles are adapted to take the receiver as Object, so invokeExact can be called without
     * the Iris types at compile time.
     */
    private record Bindings(Class<?> consumer, MethodHandle ids, MethodHandle begin, MethodHandle end,
                            Class<?> vertex, MethodHandle vertexData) {}

    private static final Bindings IRIS = bindings();
    /**
     * Returned when Iris or its id map is missing; begin and end stop at its null api.
     */
    private static final ShaderContexts NONE = new ShaderContexts(null, null, BlockPos.ZERO);

    private final Bindings api;
    private final Object2IntMap<BlockState> ids;
    private final BlockPos origin;

    private ShaderContexts(Bindings api, Object2IntMap<BlockState> ids, BlockPos origin) {
        this.api = api;
        this.ids = ids;
        this.origin = origin;
    }

    private static Bindings bindings() {
        if (!FabricLoader.getInstance().isModLoaded("iris")) return null;
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Class<?> consumer = Class.forName("net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder");
            Class<?> settings = Class.forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
            // Bound to the static INSTANCE value read here, so invoking it takes no arguments and
            // returns that instance's map.
            MethodHandle ids = lookup.findVirtual(settings, "getBlockStateIds",
                            MethodType.methodType(Object2IntMap.class))
                    .bindTo(settings.getField("INSTANCE").get(null));
            // asType widens only the receiver to Object; invokeExact callers must match (Object,
            // int, byte, byte, int, int, int) exactly.
            MethodHandle begin = lookup.findVirtual(consumer, "beginBlock",
                            MethodType.methodType(void.class, int.class, byte.class, byte.class,
                                    int.class, int.class, int.class))
                    .asType(MethodType.methodType(void.class, Object.class, int.class, byte.class,
                            byte.class, int.class, int.class, int.class));
            MethodHandle end = lookup.findVirtual(consumer, "endBlock", MethodType.methodType(void.class))
                    .asType(MethodType.methodType(void.class, Object.class));
            Class<?> vertex = Class.forName("net.irisshaders.iris.vertices.sodium.terrain.ChunkVertexExtension");
            // Same adaptation for the per-vertex setter, whose two byte parameters come first;
            // vertex passes emission before fluid.
            MethodHandle data = lookup.findVirtual(vertex, "iris$setData",
                            MethodType.methodType(void.class, byte.class, byte.class,
                                    int.class, int.class, int.class, int.class))
                    .asType(MethodType.methodType(void.class, Object.class, byte.class, byte.class,
                            int.class, int.class, int.class, int.class));
            return new Bindings(consumer, ids, begin, end, vertex, data);
        } catch (ReflectiveOperationException | LinkageError failure) {
            // Missing members disable only the Iris integration.
            LoggerFactory.getLogger("smoothterrain")
                    .warn("Iris block-context integration unavailable for this version", failure);
            return null;
        }
    }

    /**
     * Reads the id map on each call, and a null map yields NONE. Checked failures from the handle
     * are wrapped by failure.
     */
    public static ShaderContexts capture(BlockPos origin) {
        if (IRIS == null) return NONE;
        try {
            @SuppressWarnings("unchecked")
            Object2IntMap<BlockState> ids = (Object2IntMap<BlockState>) IRIS.ids.invokeExact();
            return ids == null ? NONE : new ShaderContexts(IRIS, ids, origin);
        } catch (Throwable failure) {
            throw failure(failure);
        }
    }

    /**
     * Buffers that are neither a Receiver nor the Iris class are left alone. Positions are
     * relative to the captured origin: origin (16, 64, 32) and cell (18, 70, 33) give (2, 6, 1). A
     * state missing from the map gets -1.
     */
    public void begin(VertexConsumer buffer, BlockState state, SurfaceMesh.Cell source, boolean fluid) {
        if (api == null) return;
        if (buffer instanceof Receiver receiver) {
            // Receivers store the block context themselves.
            receiver.smoothterrain$beginShader(ids.getOrDefault(state, -1), (byte) (fluid ? 1 : 0),
                    (byte) state.getLightEmission(), source.x() - origin.getX(),
                    source.y() - origin.getY(), source.z() - origin.getZ());
            return;
        }
        if (!api.consumer.isInstance(buffer)) return;
        try {
            // The Object and byte casts make the call type match the adapted handle exactly.
            api.begin.invokeExact((Object) buffer, ids.getOrDefault(state, -1), (byte) (fluid ? 1 : 0),
                    (byte) state.getLightEmission(), source.x() - origin.getX(),
                    source.y() - origin.getY(), source.z() - origin.getZ());
        } catch (Throwable failure) {
            throw failure(failure);
        }
    }

    /**
     * Dispatches the same way as begin.
     */
    public void end(VertexConsumer buffer) {
        if (api == null) return;
        if (buffer instanceof Receiver receiver) {
            receiver.smoothterrain$endShader();
            return;
        }
        if (!api.consumer.isInstance(buffer)) return;
        try {
            api.end.invokeExact((Object) buffer);
        } catch (Throwable failure) {
            throw failure(failure);
        }
    }

    /**
     * Static, and uses IRIS directly, so it needs no captured instance; objects that are not the
     * Iris vertex type are ignored.
     */
    public static void vertex(Object vertex, int id, byte fluid, byte emission, int x, int y, int z) {
        if (IRIS == null || !IRIS.vertex.isInstance(vertex)) return;
        try {
            IRIS.vertexData.invokeExact(vertex, emission, fluid, id, x, y, z);
        } catch (Throwable failure) {
            throw failure(failure);
        }
    }

    /**
     * Errors are thrown from here; runtime exceptions come back unchanged and checked ones are
     * wrapped. Callers write throw failure(...) so each catch visibly ends.
     */
    private static RuntimeException failure(Throwable failure) {
        if (failure instanceof Error error) throw error;
        return failure instanceof RuntimeException runtime ? runtime
                : new IllegalStateException("Iris block-context operation failed", failure);
    }
}

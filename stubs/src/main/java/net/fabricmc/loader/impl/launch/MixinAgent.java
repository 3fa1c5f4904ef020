// Stand-in for Fabric Loader's launcher: a Java agent that applies the mods' mixin configs as classes load.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private static final List<Throwable> FAILURES = new CopyOnWriteArrayList<>();
    private static volatile IMixinTransformer transformer;

    private MixinAgent() {
    }

    /** What went wrong in the agent or in a transformation; the JVM itself drops transformer errors. */
    public static List<Throwable> failures() {
        return List.copyOf(FAILURES);
    }

    public static void premain(String args, Instrumentation inst) {
        try {
            // Without it sponge-mixin picks its own LaunchWrapper service, which fails here.
            System.setProperty("mixin.service", AgentMixinService.class.getName());
            MixinBootstrap.init();
            var side = MixinEnvironment.Side.valueOf(System.getProperty("smoothterrain.side", "CLIENT"));
            MixinEnvironment.getDefaultEnvironment().setSide(side);
            for (JsonObject mod : ModJsons.all().values()) {
                if (mod.has("mixins")) {
                    for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                        addConfig(entry, side);
                    }
                }
            }
            // gotoPhase is package-private; without INIT and DEFAULT no mixin applies.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            transformer = AgentMixinService.transformerFactory.createTransformer();
            // Only works once the transformer exists.
            MixinExtrasBootstrap.init();
            inst.addTransformer(new Transformer());
        } catch (Throwable t) {
            fail("mixin agent failed to start", t);
        }
    }

    /** A plain name, or {"config": ..., "environment": "client"|"server"|"*"} as in fabric.mod.json. */
    private static void addConfig(JsonElement entry, MixinEnvironment.Side side) {
        if (entry.isJsonPrimitive()) {
            Mixins.addConfiguration(entry.getAsString());
            return;
        }
        JsonObject object = entry.getAsJsonObject();
        String env = object.has("environment") ? object.get("environment").getAsString() : "*";
        if (env.equals("*") || env.equalsIgnoreCase(side.name())) {
            Mixins.addConfiguration(object.get("config").getAsString());
        }
    }

    private static void fail(String message, Throwable t) {
        FAILURES.add(t);
        System.err.println("[smoothterrain agent] " + message);
        t.printStackTrace();
    }

    private static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                ProtectionDomain domain, byte[] bytes) {
            // Bootstrap classes and hidden classes (no name) are never mixin targets.
            if (loader == null || className == null) {
                return null;
            }
            String name = className.replace('/', '.');
            try {
                byte[] result = transformer.transformClassBytes(name, name, bytes);
                return result == bytes ? null : result;
            } catch (Throwable t) {
                fail("transforming " + name + " failed", t);
                return null;
            }
        }
    }
}

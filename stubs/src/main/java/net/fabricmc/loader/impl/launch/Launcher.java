// Stand-in for Fabric Loader's launcher: runs the mods' entrypoints for one side, as Fabric does.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;

/** Usage: Launcher client|server, with MixinAgent as -javaagent. */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        String side = args.length > 0 ? args[0] : "";
        if (!side.equals("client") && !side.equals("server")) {
            throw new IllegalArgumentException("first argument must be client or server, was: " + side);
        }
        run("main");
        run(side);
    }

    private static void run(String key) throws ReflectiveOperationException {
        for (JsonObject mod : ModJsons.all().values()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                // An entry is a class name or {"value": name, "adapter": ...}.
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString()
                        : entry.getAsString();
                // The adapter field is ignored and the name must be a class with a no-argument
                // constructor, unlike Fabric, which also accepts Class::member references and goes
                // through the entry's language adapter.
                Object instance = Class.forName(name).getDeclaredConstructor().newInstance();
                switch (key) {
                    case "main" -> ((ModInitializer) instance).onInitialize();
                    case "client" -> ((ClientModInitializer) instance).onInitializeClient();
                    default -> ((DedicatedServerModInitializer) instance).onInitializeServer();
                }
                System.out.println("ran " + key + " " + name);
            }
        }
    }
}

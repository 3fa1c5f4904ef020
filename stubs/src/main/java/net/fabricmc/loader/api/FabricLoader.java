// Stand-in for Fabric Loader's FabricLoader: the loaded mods are the fabric.mod.json files on the classpath.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.ModJsons;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return ModJsons.all().containsKey(id);
    }

    /** System property `fabric.configDir`, else `config` under the working directory. */
    public Path getConfigDir() {
        String dir = System.getProperty("fabric.configDir");
        return (dir != null ? Path.of(dir) : Path.of("config")).toAbsolutePath();
    }
}

// Stand-in for Fabric Loader's launcher: reads every fabric.mod.json on the classpath.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ModJsons {
    private static Map<String, JsonObject> mods;

    private ModJsons() {
    }

    /** Mod id to its fabric.mod.json, in classpath order; cached. The first file wins for an id. */
    public static synchronized Map<String, JsonObject> all() {
        if (mods == null) {
            var found = new LinkedHashMap<String, JsonObject>();
            try {
                // Only fabric.mod.json files on the system classpath count, unlike Fabric, which
                // also opens the nested jars a mod lists under jars.
                var urls = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
                for (URL url : Collections.list(urls)) {
                    try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                        found.putIfAbsent(mod.get("id").getAsString(), mod);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mods = Collections.unmodifiableMap(found);
        }
        return mods;
    }
}

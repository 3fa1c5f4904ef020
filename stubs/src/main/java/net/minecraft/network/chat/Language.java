// Stand-in for Minecraft's Language: translations from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

final class Language {
    private static final Map<String, String> TRANSLATIONS = load();

    /** A missing key shows as the key itself. */
    static String get(String key) { return TRANSLATIONS.getOrDefault(key, key); }

    /**
     * Only four game keys are built in, so any other game key shows as the key itself, unlike the
     * game's full loaded language table.
     */
    private static Map<String, String> load() {
        // The game's own keys that the mod uses.
        Map<String, String> all = new HashMap<>(Map.of("options.on", "ON", "options.off", "OFF",
                "gui.back", "Back", "gui.cancel", "Cancel"));
        try {
            Enumeration<URL> files = Language.class.getClassLoader().getResources("assets/smoothterrain/lang/en_us.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    all.putAll(new Gson().<Map<String, String>>fromJson(reader, new TypeToken<Map<String, String>>() {}.getType()));
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return all;
    }

    private Language() {}
}

// Stand-in for Fabric API's KeyMappingHelper: adds a mod's key mapping to the game's controls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    /** Adds the mapping to those the controls screen shows and saves. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** The registered mappings, as the controls screen lists them. */
    public static List<KeyMapping> keyMappings() { return List.copyOf(MAPPINGS); }

    private KeyMappingHelper() {}
}

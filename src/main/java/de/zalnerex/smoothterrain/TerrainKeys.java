/*
 * Registers a settings key under its own category and, on each client tick, opens the rounding
 * settings screen when the key was pressed.
 */
package de.zalnerex.smoothterrain;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** Binds and opens settings. */
public final class TerrainKeys {
    public static final KeyMapping SETTINGS = new KeyMapping("key.smoothterrain.settings",
        16,
        KeyMapping.Category.register(Identifier.parse("smoothterrain:settings")));

    public static void tick(Minecraft client) {
        while (SETTINGS.consumeClick()) {
            // Every queued press is drained, but the screen opens only in a loaded world with no
            // screen or overlay already showing.
            if (client.level != null && client.gui.screen() == null && client.gui.overlay() == null)
                client.gui.setScreen(new RoundingScreen(null));
        }
    }
    private TerrainKeys() {}
}

/*
 * Loads the terrain configuration when the mod initializes.
 */
package de.zalnerex.smoothterrain;

import net.fabricmc.api.ModInitializer;

public final class SmoothTerrain implements ModInitializer {
    @Override
    public void onInitialize() {
        TerrainConfig.load();
    }
}

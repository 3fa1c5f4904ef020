package de.zalnerex.smoothterrain;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The collision predicate reads the config on each call, so toggling multiplayer collisions takes
 * effect at once. Worlds that are not client levels are always allowed.
 */
public final class SmoothTerrainClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        TerrainConfig.refreshRegistry();
        KeyMappingHelper.registerKeyMapping(TerrainKeys.SETTINGS);
        // Client worlds use terrain collisions only in single player or when
        // multiplayer collisions are enabled.
        TerrainCollision.allowedWorld = world -> !(world instanceof ClientLevel)
                || Minecraft.getInstance().hasSingleplayerServer() || TerrainConfig.multiplayerCollisions;
    }
}

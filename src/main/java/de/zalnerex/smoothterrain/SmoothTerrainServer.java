package de.zalnerex.smoothterrain;

import net.fabricmc.api.DedicatedServerModInitializer;

/** The dedicated-server entrypoint; builds the terrain registry on the server. */
public final class SmoothTerrainServer implements DedicatedServerModInitializer {

    @Override
    public void onInitializeServer() {
        // Fabric calls this once, on dedicated servers only, so the registry is built there at
        // start-up.
        TerrainConfig.refreshRegistry();
    }
}

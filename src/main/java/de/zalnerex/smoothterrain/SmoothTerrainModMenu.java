package de.zalnerex.smoothterrain;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Opens the rounding settings screen from Mod Menu. */
public final class SmoothTerrainModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu passes the parent screen to the factory, so RoundingScreen's constructor takes
        // that parent.
        return RoundingScreen::new;
    }
}

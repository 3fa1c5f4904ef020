// Stand-in for Minecraft's client: the running game's level, GUI, renderer and models.
package net.minecraft.client;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.resources.model.ModelManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final LevelRenderer levelExtractor = new LevelRenderer();
    public int windowWidth = 854, windowHeight = 480;
    private boolean singleplayer;
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();

    public static Minecraft getInstance() { return INSTANCE; }

    public boolean hasSingleplayerServer() { return singleplayer; }
    public void setSingleplayer(boolean singleplayer) { this.singleplayer = singleplayer; }
    public ModelManager getModelManager() { return modelManager; }
    public BlockColors getBlockColors() { return blockColors; }

    /** One client tick; the stand-in game has no tick work of its own. */
    public void tick() {
    }
}

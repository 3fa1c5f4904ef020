// Stand-in for the game's GUI holder: the open screen and overlay.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;
    private Overlay overlay;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }
    public Overlay overlay() { return overlay; }
    public void setOverlay(Overlay overlay) { this.overlay = overlay; }

    /** Replaces the open screen and lays the new one out for the window. */
    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(minecraft, minecraft.windowWidth, minecraft.windowHeight);
    }
}

// Stand-in for Minecraft's Screen: a titled screen of widgets laid out for a window size.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Lays the screen out afresh for the window. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        renderables.clear();
        focused = null;
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    public List<AbstractWidget> renderables() { return List.copyOf(renderables); }

    public void setFocused(AbstractWidget widget) { focused = widget; }
    public AbstractWidget getFocused() { return focused; }

    public void onClose() { minecraft.gui.setScreen(null); }

    /**
     * Draws nothing in this stub, whereas the game's screen draws its renderable widgets.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}
}

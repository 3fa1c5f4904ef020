// Stand-in for Minecraft's AbstractWidget: a positioned widget with a message and tooltip.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public int x, y, width, height;
    public boolean active = true;
    private Component message;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public Tooltip getTooltip() { return tooltip; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
}

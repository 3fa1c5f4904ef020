// Stand-in for Minecraft's GuiGraphicsExtractor: records the text a screen draws.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    public record Text(String text, int x, int y, int color) {}

    public final List<Text> drawn = new ArrayList<>();

    public void centeredText(Font font, Component text, int x, int y, int color) {
        drawn.add(new Text(text.getString(), x, y, color));
    }
}

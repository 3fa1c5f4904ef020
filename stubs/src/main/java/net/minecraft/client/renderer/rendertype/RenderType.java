// Stand-in for Minecraft's RenderType: a named render state.
package net.minecraft.client.renderer.rendertype;

public record RenderType(String name) {
    public static final RenderType LINES = new RenderType("lines");
}

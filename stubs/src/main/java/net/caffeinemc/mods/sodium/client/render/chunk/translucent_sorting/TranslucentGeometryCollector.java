// Stand-in for Sodium's TranslucentGeometryCollector: gathers a section's translucent quads for sorting; the stand-in sorts none.
package net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting;

public class TranslucentGeometryCollector {
}

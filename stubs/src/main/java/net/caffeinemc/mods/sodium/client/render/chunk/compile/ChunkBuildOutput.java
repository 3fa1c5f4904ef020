// Stand-in for Sodium's ChunkBuildOutput: what a meshing task found about its section.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class ChunkBuildOutput {
    /** Opaque blocks, which hide what lies behind them. */
    public final List<BlockPos> opaque = new ArrayList<>();
}

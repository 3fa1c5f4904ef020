// Stand-in for Minecraft's ClientLevel: the client's world, which marks render sections dirty.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    /** Sections waiting for a rebuild, as the level renderer keeps them. */
    public final Set<SectionPos> dirtySections = new LinkedHashSet<>();

    /** A chunk arrived from the server. */
    public void onChunkLoaded(ChunkPos pos) {
        loadChunk(pos.x(), pos.z());
    }

    /** Rebuilds the block's section and the sections it touches. */
    @Override
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
        setSectionRangeDirty(pos.getX() - 1 >> 4, pos.getY() - 1 >> 4, pos.getZ() - 1 >> 4,
                pos.getX() + 1 >> 4, pos.getY() + 1 >> 4, pos.getZ() + 1 >> 4);
    }

    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) dirtySections.add(new SectionPos(x, y, z));
    }
}

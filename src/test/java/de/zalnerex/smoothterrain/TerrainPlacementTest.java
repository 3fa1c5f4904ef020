package de.zalnerex.smoothterrain;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TerrainPlacementTest {
    @BeforeAll
    static void init() {
        // Loads the default settings and classifies the registered blocks, as the game's start does.
        new SmoothTerrain().onInitialize();
    }

    @AfterEach
    void reset() {
        TerrainConfig.safeMovement = true;
        TerrainConfig.collisions = true;
    }

    @Test
    void roundedShapesLetThePlayerPlaceBesideItself() {
        TerrainConfig.safeMovement = false;
        assertTrue(place(Blocks.STONE, 4, false));
        // Vanilla's refusal stands for a plain block, another entity in the cube, a missing chunk
        // within 5 blocks, and with collisions off.
        assertFalse(place(Blocks.BRICKS, 4, false));
        assertFalse(place(Blocks.STONE, 4, true));
        assertFalse(place(Blocks.STONE, 3, false));
        TerrainConfig.collisions = false;
        assertFalse(place(Blocks.STONE, 4, false));
    }

    /** Places the block at 0 64 0 on flat dirt, beside a player whose box clips the cube's top corner. */
    private static boolean place(Block block, int chunks, boolean blocker) {
        Level level = new Level();
        // Chunks 0 and -1 on both axes lie within 5 blocks of the player; 3 leaves out -1 -1.
        for (int i = 0; i < chunks; i++) level.loadChunk(-(i & 1), -(i >> 1));
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.DIRT.defaultBlockState(), 3);
        Player player = new Player(level);
        // The box overlaps the cube at x and z 0 to 0.1, y 64.9 to 65; the rounded shape of a lone
        // cube on flat ground is cut away there (above y 64.875 within 0.125 of the corner), and
        // the fillets around its foot end below y 64.25.
        player.setPos(-0.2, 64.9, -0.2);
        level.addEntity(player);
        if (blocker) {
            Entity other = new Entity(level, 0.5F, 0.5F);
            other.setPos(0.5, 64.0, 0.5);
            level.addEntity(other);
        }
        BlockPos target = new BlockPos(0, 64, 0);
        return new BlockItem(block).canPlace(new BlockPlaceContext(player, level, target), block.defaultBlockState());
    }
}

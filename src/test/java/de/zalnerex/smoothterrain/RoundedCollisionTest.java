/*
 * Checks that rounded collision shapes reach the game's own paths: a client player walking into
 * the boulder's edge, suffocation tests, stepping on a slope, the server's move check, and the
 * shape cache with its invalidation. Each test loads config from an empty temporary folder, then
 * forces experimental movement and rounding 1.0. restore() points the config property back,
 * reloads, puts back the captured TerrainCollision.allowedWorld and turns singleplayer off.
 * TerrainConfig and allowedWorld are static and shared, so a test that changes them relies on
 * restore() running after it.
 */
package de.zalnerex.smoothterrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rounded collisions as the game meets them, through the mixins on the stand-in world. */
class RoundedCollisionTest {
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    /**
     * Lies on the boulder's vertical edge at x = 0, z = 0, so its -x and -z sides face air.
     */
    private static final BlockPos CORNER = new BlockPos(0, 1, 0);
    @TempDir Path dir;
    private String configDir;
    /**
     * Read when the test instance is built, before any test body runs, so restore() can set the
     * shared static back to it.
     */
    private final Predicate<BlockGetter> policy = TerrainCollision.allowedWorld;

    @BeforeEach
    void experimentalSettings() {
        // An empty config folder gives the default settings and block classes.
        configDir = System.getProperty("fabric.configDir");
        // Set before load() so that load reads the empty temporary folder.
        System.setProperty("fabric.configDir", dir.toString());
        TerrainConfig.load();
        // Assigned after load() so the load cannot overwrite them.
        TerrainConfig.safeMovement = false;
        TerrainConfig.rounding = 1.0;
    }

    @AfterEach
    void restore() {
        System.setProperty("fabric.configDir", configDir);
        TerrainConfig.load();
        TerrainCollision.allowedWorld = policy;
        Minecraft.getInstance().setSingleplayer(false);
    }

    /** A 4x4x4 stone boulder at the origin, in loaded chunks. */
    private static <L extends Level> L boulder(L level) {
        // Loads the nine chunks -1..1 on x and z, so every block within 5 of the boulder is in a
        // loaded chunk; shapeRulesAndCache shows that a missing chunk in that range makes the
        // rounded shape null.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) level.loadChunk(x, z);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.ZERO, new BlockPos(3, 3, 3))) level.setBlock(pos, STONE, 3);
        return level;
    }

    private static VoxelShape shape(Level level, BlockPos pos, Entity entity) {
        // Uses BlockState.getCollisionShape with the entity's context, so the test sees the same
        // shape movement gets.
        return level.getBlockState(pos).getCollisionShape(level, pos, CollisionContext.of(entity));
    }

    /** Where a player's front face stops, walking along x into the boulder's corner from the side. */
    private static double walkIntoCorner(Level level) {
        LocalPlayer player = new LocalPlayer(level);
        // A player box is 0.6 wide, so here it spans x -0.8..-0.2 and z -0.5..0.1, overlapping the
        // boulder only in its first 0.1 along z; y runs 1 to 2.8.
        player.setPos(-0.5, 1, -0.2);
        // Unblocked, the push would end maxX at 0.8, so the returned maxX is where a collision
        // stopped it: 0 at the cube's face, above 0 where the rounding cut the corner away.
        player.move(MoverType.SELF, new Vec3(1, 0, 0));
        return player.getBoundingBox().maxX;
    }

    @Test
    void playerPassesTheCubeFaceAtARoundedCorner() {
        new SmoothTerrainClient().onInitializeClient();
        ClientLevel level = boulder(new ClientLevel());
        Minecraft.getInstance().setSingleplayer(true);
        // The rounded shapes' nearest face in the player's path (z below 0.1, y 1 to 2.8).
        double face = 1;
        // Rows y = 1 and 2 cover the body's height 1..2.8; only boxes with minZ below 0.1 lie in
        // the path, and the smallest minX among them is where the walk must stop.
        for (int y = 1; y <= 2; y++)
            for (AABB box : TerrainCollision.shape(STONE, level, new BlockPos(0, y, 0)).toAabbs())
                if (box.minZ < 0.1) face = Math.min(face, box.minX);
        // A face above 0 makes the rounded result distinguishable from the plain cube face at 0.
        assertTrue(face > 0);
        assertEquals(face, walkIntoCorner(level), 1e-6);
        // With collisions off the player stops at the cube face, x = 0.
        TerrainConfig.collisions = false;
        assertEquals(0, walkIntoCorner(level), 1e-6);
        TerrainConfig.collisions = true;
        // Outside singleplayer, cube collisions apply until multiplayerCollisions is switched on.
        Minecraft.getInstance().setSingleplayer(false);
        assertEquals(0, walkIntoCorner(level), 1e-6);
        TerrainConfig.multiplayerCollisions = true;
        assertEquals(face, walkIntoCorner(level), 1e-6);
    }

    @Test
    void suffocationTestsTheBodyAgainstRoundedShapes() {
        LocalPlayer player = new LocalPlayer(boulder(new ClientLevel()));
        // Inside the cube's corner, clear of the rounded one.
        player.setPos(-0.1, 1, -0.2);
        assertFalse(player.suffocatesAt(CORNER));
        // With safeMovement on, the plain cube is tested, so the same overlap suffocates.
        TerrainConfig.safeMovement = true;
        assertTrue(player.suffocatesAt(CORNER));
        TerrainConfig.safeMovement = false;
        // Centred in the block, the body is inside both shapes, so it suffocates either way.
        player.setPos(0.5, 1, 0.5);
        assertTrue(player.suffocatesAt(CORNER));
    }

    @Test
    void experimentalMovementStepsUpAndKeepsToARoundedSlope() {
        // A floor with a one block step up towards -x.
        Level level = new Level();
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) level.loadChunk(x, z);
        // The floor top is at 0 for x ≥ 0, because y = -1 is filled everywhere in -6..6, and at 1
        // for x < 0, where y = 0 is filled too.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-6, -1, -6), new BlockPos(6, 0, 6)))
            if (pos.getY() < 0 || pos.getX() < 0) level.setBlock(pos, STONE, 3);
        Player player = new Player(level);
        player.setPos(1.5, 0, 0.5);
        player.setOnGround(true);
        // Up the slope, the best step height keeps the full pace.
        for (int tick = 0; tick < 12; tick++) {
            // Twelve ticks of -0.2 carry the player 2.4 blocks, from x 1.5 to -0.9, onto the upper
            // floor; -0.08 adds a downward pull each tick.
            player.move(MoverType.SELF, new Vec3(-0.2, -0.08, 0));
            assertFalse(player.horizontalCollision);
        }
        // Exactly 1.0 shows the player rose the whole block.
        assertEquals(1.0, player.getBoundingBox().minY, 1e-6);
        // Down the slope, faster than gravity alone, the player stays on the ground.
        for (int tick = 0; tick < 12; tick++) {
            // Twelve ticks back return it to x 1.5; onGround must hold on every tick, not only at
            // the end.
            player.move(MoverType.SELF, new Vec3(0.2, -0.08, 0));
            assertTrue(player.onGround());
        }
        assertTrue(player.getBoundingBox().minY < 0.1);
    }

    @Test
    void serverJudgesMovesAgainstRoundedShapes() {
        new SmoothTerrainServer().onInitializeServer();
        Player player = new Player(boulder(new Level()));
        player.setPos(-0.5, 1, -0.2);
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(player);
        // x = -0.1 overlaps only the cube's corner, as in the suffocation test, so the move is
        // allowed.
        assertFalse(listener.moveRejected(-0.1, 1, -0.2));
        // The block's centre is inside the rounded shape as well, so this move is refused.
        assertTrue(listener.moveRejected(0.5, 1, 0.5));
    }

    @Test
    void changesDropCachedShapesNearby() {
        // Beside CORNER on its -z side, so filling it changes CORNER's rounded shape.
        BlockPos bump = new BlockPos(0, 1, -1);
        Level server = boulder(new Level());
        Player player = new Player(server);
        String before = shape(server, CORNER, player).toAabbs().toString();
        // setBlock must drop CORNER's cached shape, or after would equal before.
        server.setBlock(bump, STONE, 3);
        String after = shape(server, CORNER, player).toAabbs().toString();
        assertNotEquals(before, after);
        // A level built with the bump from the start gives a freshly computed shape, which the
        // invalidated cache must match.
        Level fresh = boulder(new Level());
        fresh.setBlock(bump, STONE, 3);
        assertEquals(shape(fresh, CORNER, player).toAabbs().toString(), after);

        ClientLevel client = boulder(new ClientLevel());
        LocalPlayer local = new LocalPlayer(client);
        VoxelShape cached = shape(client, CORNER, local);
        // Cleared so the count below holds only the sections marked for this one change.
        client.dirtySections.clear();
        client.setBlocksDirty(bump, Blocks.AIR.defaultBlockState(), STONE);
        // Sections -1 to 0 on every axis lie within 5 blocks of the bump.
        assertEquals(8, client.dirtySections.size());
        VoxelShape rebuilt = shape(client, CORNER, local);
        assertNotSame(cached, rebuilt);
        // Loading a chunk also drops cached shapes near it.
        client.onChunkLoaded(new ChunkPos(0, 0));
        assertNotSame(rebuilt, shape(client, CORNER, local));
    }

    @Test
    void shapeRulesAndCache() {
        Level level = boulder(new Level());
        // Every neighbour of (1, 1, 1) is stone inside the boulder, so it keeps the shared
        // full-block instance.
        assertSame(Shapes.block(), TerrainCollision.shape(STONE, level, new BlockPos(1, 1, 1)));
        assertSame(Shapes.empty(), TerrainCollision.shape(Blocks.AIR.defaultBlockState(), level, new BlockPos(8, 1, 8)));
        // With the default block classes, cobblestone gets null, not a shape.
        assertNull(TerrainCollision.shape(Blocks.COBBLESTONE.defaultBlockState(), level, CORNER));
        VoxelShape cached = TerrainCollision.shape(STONE, level, CORNER);
        assertSame(cached, TerrainCollision.shape(STONE, level, CORNER));
        // Six blocks away is outside the invalidated halo, five is inside.
        TerrainCollision.invalidate(level, new BlockPos(-6, 1, 0));
        assertSame(cached, TerrainCollision.shape(STONE, level, CORNER));
        // (-5, 1, 0) is 5 blocks along x from CORNER, so the next call computes a new shape.
        TerrainCollision.invalidate(level, new BlockPos(-5, 1, 0));
        assertNotSame(cached, TerrainCollision.shape(STONE, level, CORNER));

        // Every chunk within 5 blocks must be loaded.
        Level partial = new Level();
        partial.loadChunk(0, 0);
        // Within 5 of (4, 1, 8) the x range reaches -1, in unloaded chunk -1, so the result is
        // null.
        assertNull(TerrainCollision.shape(STONE, partial, new BlockPos(4, 1, 8)));
        // Around (5, 1, 8) x spans 0..10 and z 3..13, all inside chunk (0, 0), so a shape comes
        // back.
        assertNotNull(TerrainCollision.shape(STONE, partial, new BlockPos(5, 1, 8)));
    }
}

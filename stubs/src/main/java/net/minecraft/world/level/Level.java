// Stand-in for Minecraft's Level: a world of block states in loaded chunks, with entities.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Level implements LevelReader {
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<ChunkAccess> chunks = new Long2ObjectOpenHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final int minY, height;

    public Level() { this(-64, 384); }

    public Level(int minY, int height) {
        this.minY = minY;
        this.height = height;
    }

    /** Loads the chunk column as a full chunk. */
    public ChunkAccess loadChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), _ -> new ChunkAccess(new ChunkPos(x, z)));
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return load ? loadChunk(x, z) : chunks.get(ChunkPos.asLong(x, z));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Blocks are stored apart from the chunk map, so a state set in a chunk that was never
        // loaded still reads back. Outside the height range this gives plain air, where the game
        // gives void air.
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    /**
     * Block entities are never stored here, so this is always null. The game's level returns the
     * one in the position's chunk.
     */
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return null; }
    @Override public int getHeight() { return height; }
    @Override public int getMinY() { return minY; }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /** Sets the state; false when it is outside the height range or already there. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int maxUpdateDepth) {
        // Beyond the range and same-state checks and the bit-2 call to setBlocksDirty, nothing
        // else happens. maxUpdateDepth and the other flag bits are ignored, and no neighbour,
        // light or shape updates run as they do in the game.
        if (pos.getY() < minY || pos.getY() >= minY + height) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos.asLong());
        else blocks.put(pos.asLong(), state);
        if ((flags & 2) != 0) setBlocksDirty(pos, old, state);
        return true;
    }

    /** A client level rebuilds the sections around a changed block; other levels draw nothing. */
    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {}

    public void addEntity(Entity entity) { entities.add(entity); }

    public List<Entity> getEntities(Entity except, AABB box) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) if (entity != except && entity.getBoundingBox().intersects(box)) found.add(entity);
        return found;
    }

    /** The collision shapes of the blocks the box reaches, moved to their positions. */
    public List<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX - 1.0E-7) - 1; x <= (int) Math.floor(box.maxX + 1.0E-7); x++)
            for (int y = (int) Math.floor(box.minY - 1.0E-7) - 1; y <= (int) Math.floor(box.maxY + 1.0E-7); y++)
                for (int z = (int) Math.floor(box.minZ - 1.0E-7) - 1; z <= (int) Math.floor(box.maxZ + 1.0E-7); z++) {
                    BlockState state = getBlockState(pos.set(x, y, z));
                    VoxelShape shape = state.getCollisionShape(this, pos, context);
                    if (!shape.isEmpty()) shapes.add(shape.move(x, y, z));
                }
        return shapes;
    }

    /** Whether a suffocating (solid) block's collision shape overlaps the box. */
    public boolean collidesWithSuffocatingBlock(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        VoxelShape body = Shapes.create(box);
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    BlockState state = getBlockState(pos.set(x, y, z));
                    if (state.isSolidRender() && Shapes.joinIsNotEmpty(
                            state.getCollisionShape(this, pos, context).move(x, y, z), body, BooleanOp.AND))
                        return true;
                }
        return false;
    }

    /** Whether no entity that blocks building overlaps the state's collision shape at the position. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        if (shape.isEmpty()) return true;
        VoxelShape placed = shape.move(pos.getX(), pos.getY(), pos.getZ());
        for (Entity entity : getEntities(null, placed.bounds()))
            if (!entity.isRemoved() && entity.blocksBuilding
                    && Shapes.joinIsNotEmpty(placed, Shapes.create(entity.getBoundingBox()), BooleanOp.AND))
                return false;
        return true;
    }
}

// Stand-in for Minecraft's Entity: a box in a level that moves against block collisions.
package net.minecraft.world.entity;

import it.unimi.dsi.fastutil.floats.FloatArraySet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Moves its box against block collision shapes only. move sweeps the delta through
 * collideWithShapes, then tries step-up heights when the box is blocked sideways while grounded.
 * Unlike the game's entity, no entity shapes or world border enter the collision, and isPassenger
 * is fixed at false.
 */
public class Entity {
    private final Level level;
    private final float width, height;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private boolean onGround;
    private boolean removed;
    private boolean shiftKeyDown;
    public boolean noPhysics;
    public boolean blocksBuilding = true;
    public boolean horizontalCollision;

    public Entity(Level level, float width, float height) {
        this.level = level;
        this.width = width;
        this.height = height;
    }

    public Level level() { return level; }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { bb = box; }

    /** Places the entity's feet centre at the position. */
    public void setPos(double x, double y, double z) {
        bb = new AABB(x - width / 2.0, y, z - width / 2.0, x + width / 2.0, y + height, z + width / 2.0);
    }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public float maxUpStep() { return 0.0F; }
    public boolean isPassenger() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    public boolean isInWater() {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(bb.minX); x <= (int) Math.floor(bb.maxX); x++)
            for (int y = (int) Math.floor(bb.minY); y <= (int) Math.floor(bb.maxY); y++)
                for (int z = (int) Math.floor(bb.minZ); z <= (int) Math.floor(bb.maxZ); z++)
                    if (!level.getFluidState(pos.set(x, y, z)).isEmpty()) return true;
        return false;
    }

    /** The stand-in world holds no lava. */
    public boolean isInLava() { return false; }

    /**
     * Unlike the game's move, this applies no stuck-speed slowdown, sneak edge check, fall damage
     * or block step effects. It only collides, moves the box and sets the two flags, comparing
     * deltas exactly.
     */
    public void move(MoverType type, Vec3 delta) {
        if (noPhysics) {
            bb = bb.move(delta);
            return;
        }
        Vec3 movement = collide(delta);
        bb = bb.move(movement);
        horizontalCollision = movement.x != delta.x || movement.z != delta.z;
        onGround = movement.y != delta.y && delta.y < 0.0;
    }

    private Vec3 collide(Vec3 delta) {
        AABB box = getBoundingBox();
        List<VoxelShape> shapes = level.getBlockCollisions(this, box.expandTowards(delta));
        Vec3 movement = delta.lengthSqr() == 0.0 ? delta : collideWithShapes(delta, box, shapes);
        boolean blockedX = delta.x != movement.x, blockedY = delta.y != movement.y, blockedZ = delta.z != movement.z;
        boolean grounded = onGround || blockedY && delta.y < 0.0;
        if (maxUpStep() > 0.0F && grounded && (blockedX || blockedZ)) {
            AABB base = blockedY ? box.move(0.0, movement.y, 0.0) : box;
            AABB reach = base.expandTowards(new Vec3(delta.x, maxUpStep(), delta.z));
            if (!blockedY) reach = reach.expandTowards(new Vec3(0.0, -1.0E-5, 0.0));
            List<VoxelShape> stepShapes = level.getBlockCollisions(this, reach);
            float[] heights = collectCandidateStepUpHeights(base, stepShapes, (float) movement.y, maxUpStep());
            for (float height : heights) {
                Vec3 step = collideWithShapes(new Vec3(delta.x, height, delta.z), base, stepShapes);
                if (step.horizontalDistanceSqr() > movement.horizontalDistanceSqr()) {
                    return step.add(0.0, base.minY - box.minY, 0.0);
                }
            }
        }
        return movement;
    }

    /** The tops of the shapes within step reach above the box, lowest first. */
    private static float[] collectCandidateStepUpHeights(AABB box, List<VoxelShape> shapes, float verticalCollision, float maxUpStep) {
        FloatArraySet heights = new FloatArraySet(4);
        for (VoxelShape shape : shapes)
            for (AABB part : shape.toAabbs()) {
                float height = (float) (part.maxY - box.minY);
                if (height > 0.0F && height <= maxUpStep && height != verticalCollision) heights.add(height);
            }
        float[] sorted = heights.toFloatArray();
        java.util.Arrays.sort(sorted);
        return sorted;
    }

    /** Sweeps the box along y, then the larger horizontal axis, then the other. */
    private static Vec3 collideWithShapes(Vec3 delta, AABB box, List<VoxelShape> shapes) {
        if (shapes.isEmpty()) return delta;
        double x = delta.x, y = delta.y, z = delta.z;
        if (y != 0.0) {
            for (VoxelShape shape : shapes) y = shape.collide(1, box, y);
            box = box.move(0.0, y, 0.0);
        }
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0.0) {
            for (VoxelShape shape : shapes) z = shape.collide(2, box, z);
            box = box.move(0.0, 0.0, z);
        }
        if (x != 0.0) {
            for (VoxelShape shape : shapes) x = shape.collide(0, box, x);
            box = box.move(x, 0.0, 0.0);
        }
        if (!zFirst && z != 0.0) {
            for (VoxelShape shape : shapes) z = shape.collide(2, box, z);
        }
        return new Vec3(x, y, z);
    }

    /** The movement left for the box after the given shapes and the level's block collisions. */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 delta, AABB box, Level level, List<VoxelShape> shapes) {
        List<VoxelShape> all = new ArrayList<>(shapes);
        all.addAll(level.getBlockCollisions(entity, box.expandTowards(delta)));
        return collideWithShapes(delta, box, all);
    }
}

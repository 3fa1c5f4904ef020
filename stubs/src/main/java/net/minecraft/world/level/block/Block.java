// Stand-in for Minecraft's Block: a block type with its states.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    /** How a block fills its cell: a full opaque cube, a full see-through cube, or no cube. */
    public enum Fill { SOLID, CLEAR, NONE }

    private final Fill fill;
    private final Map<Map<Property<?>, Object>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(Fill fill, Map<Property<?>, Object> defaults) {
        this.fill = fill;
        defaultState = state(new LinkedHashMap<>(defaults));
    }

    public Block(Fill fill) { this(fill, Map.of()); }

    public final BlockState defaultBlockState() { return defaultState; }

    /** The one state for these property values, so states compare by identity. */
    public final BlockState state(Map<Property<?>, Object> values) {
        return states.computeIfAbsent(values, v -> new BlockState(this, v));
    }

    public boolean isAir() { return false; }
    public boolean isSolidRender(BlockState state) { return fill == Fill.SOLID; }
    public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    public FluidState getFluidState(BlockState state) { return FluidState.EMPTY; }
    public int getLightEmission(BlockState state) { return 0; }
    /** Plants are offset sideways by their position, as the game's random offsets do. */
    public boolean hasOffset() { return false; }

    public VoxelShape getCollisionShape(BlockState state) {
        return fill == Fill.NONE ? Shapes.empty() : Shapes.block();
    }

    protected static VoxelShape box(double height) { return Shapes.create(new AABB(0, 0, 0, 1, height, 1)); }

    protected static Map<Property<?>, Object> values(Object... pairs) {
        Map<Property<?>, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((Property<?>) pairs[i], pairs[i + 1]);
        return map;
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    static List<Boolean> booleans() { return List.of(false, true); }
}

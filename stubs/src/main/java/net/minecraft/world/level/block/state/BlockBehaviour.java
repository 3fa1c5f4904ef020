// Stand-in for Minecraft's BlockBehaviour: holds the shared block-state base.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    public abstract static class BlockStateBase {
        protected final Block owner;
        private final Map<Property<?>, Object> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Object> values) {
            this.owner = owner;
            this.values = Map.copyOf(values);
        }

        public Block getBlock() { return owner; }
        public boolean is(Block block) { return owner == block; }
        public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.isIn(tag, owner); }
        public boolean isAir() { return owner.isAir(); }
        public boolean isSolidRender() { return owner.isSolidRender(asState()); }
        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }
        public int getLightEmission() { return owner.getLightEmission(asState()); }

        @SuppressWarnings("unchecked")
        public <T> T getValue(Property<T> property) {
            if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot get property " + property + " of " + owner);
            return (T) values.get(property);
        }

        /**
         * Unlike Minecraft, which throws when the value is not one of the property's possible
         * values, this stub checks only the key and makes a state for any value.
         */
        public <T> BlockState setValue(Property<T> property, T value) {
            if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " of " + owner);
            Map<Property<?>, Object> next = new LinkedHashMap<>(values);
            next.put(property, value);
            return owner.state(next);
        }

        /** A position hash, as the game seeds model variants with. */
        public long getSeed(BlockPos pos) {
            long seed = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
            seed = seed * seed * 42317861L + seed * 11L;
            return seed >> 16;
        }

        /** Offset plants move sideways by up to a quarter block, chosen by position. */
        public Vec3 getOffset(BlockPos pos) {
            if (!owner.hasOffset()) return Vec3.ZERO;
            long seed = getSeed(new BlockPos(pos.getX(), 0, pos.getZ()));
            return new Vec3(((seed & 15L) / 15.0F - 0.5) * 0.5, 0.0, ((seed >> 8 & 15L) / 15.0F - 0.5) * 0.5);
        }

        /**
         * Level, pos and context are ignored here, unlike Minecraft, which passes them on to the
         * block.
         */
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        protected abstract BlockState asState();

        @Override public String toString() { return owner + (values.isEmpty() ? "" : values.toString()); }
    }
}

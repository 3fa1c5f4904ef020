// Stand-in for Minecraft's Blocks: a small set of the game's blocks, registered by id.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock());
    public static final Block STONE = register("stone", new Block(Block.Fill.SOLID));
    public static final Block GRANITE = register("granite", new Block(Block.Fill.SOLID));
    public static final Block DEEPSLATE = register("deepslate", new Block(Block.Fill.SOLID));
    public static final Block COAL_ORE = register("coal_ore", new Block(Block.Fill.SOLID));
    public static final Block DIRT = register("dirt", new Block(Block.Fill.SOLID));
    public static final Block GRASS_BLOCK = register("grass_block", new GrassBlock());
    public static final Block SAND = register("sand", new Block(Block.Fill.SOLID));
    public static final Block GRAVEL = register("gravel", new Block(Block.Fill.SOLID));
    public static final Block CLAY = register("clay", new Block(Block.Fill.SOLID));
    public static final Block TERRACOTTA = register("terracotta", new Block(Block.Fill.SOLID));
    public static final Block NETHERRACK = register("netherrack", new Block(Block.Fill.SOLID));
    public static final Block END_STONE = register("end_stone", new Block(Block.Fill.SOLID));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Block.Fill.SOLID));
    public static final Block SNOW = register("snow", new SnowLayerBlock());
    /**
     * Water's LEVEL here runs from 0 to 7, unlike Minecraft's LiquidBlock, whose level property
     * runs from 0 to 15.
     */
    public static final Block WATER = register("water", new LiquidBlock());
    /**
     * Unlike Minecraft, where oak logs carry an axis property, this stub's log has no properties.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(Block.Fill.SOLID));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Block.Fill.CLEAR));
    public static final Block SHORT_GRASS = register("short_grass", new VegetationBlock());
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock());
    public static final Block COBBLESTONE = register("cobblestone", new Block(Block.Fill.SOLID));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Block.Fill.SOLID));
    public static final Block BRICKS = register("bricks", new Block(Block.Fill.SOLID));
    public static final Block GLASS = register("glass", new Block(Block.Fill.CLEAR));
    /**
     * Unlike Minecraft, where a furnace has facing and lit properties, this stub's furnace has
     * none.
     */
    public static final Block FURNACE = register("furnace", new Block(Block.Fill.SOLID));
    public static final Block CHEST = register("chest", new Block(Block.Fill.CLEAR));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(Block.Fill.SOLID));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Block.Fill.SOLID) {
        @Override public int getLightEmission(BlockState state) { return 3; }
    });

    static {
        // A few of the game's block tags, as bound once the data pack's tags load.
        BuiltInRegistries.BLOCK.bindTags(Map.of(TagKey.of("c:glass"), List.of(GLASS), TagKey.of("minecraft:logs"), List.of(OAK_LOG),
                TagKey.of("minecraft:leaves"), List.of(OAK_LEAVES), TagKey.of("minecraft:dirt"), List.of(DIRT, GRASS_BLOCK)));
    }

    private static Block register(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(Identifier.parse(id), block);
    }

    /** Loads this class, which registers every block. */
    public static void bootstrap() {}

    private Blocks() {}
}

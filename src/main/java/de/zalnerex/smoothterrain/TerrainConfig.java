package de.zalnerex.smoothterrain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings, the config file and the per-block classification. The classification is an immutable
 * snapshot rebuilt whenever the registry, the tags or the filters change, and a bake scope pins it
 * for the current thread.
 */
public final class TerrainConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("smoothterrain");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "smoothterrain.json";

    public static volatile boolean enabled = true;
    public static volatile boolean collisions = true;
    public static volatile boolean multiplayerCollisions;
    /**
     * The "stable" movement mode of the settings screen. False selects experimental movement.
     */
    public static volatile boolean safeMovement = true;
    /**
     * Rounding amount in 0..1. 0 turns smoothing off without disabling the mod.
     */
    public static volatile double rounding = 0.25;

    public record Appearance(boolean leaves, boolean logs, boolean snow, boolean shores, boolean grass) { }

    /**
     * Field names are the JSON keys, hence the snake case. Tags may be stored with or without a
     * leading "#".
     */
    public record Filters(List<String> ignored_blocks, List<String> ignored_tags, boolean redstone,
                          boolean containers, boolean structures) { }

    private static final Appearance DEFAULT_APPEARANCE = new Appearance(false, false, true, true, true);
    private static final Filters DEFAULT_FILTERS = new Filters(List.of(), List.of(), true, true, true);

    // Per-block flags. The group bits are set only on smoothed blocks, so anchors stay in group 0.
    private static final int SMOOTH = 1, IGNORED = 2, LEAVES = 4, LOGS = 8;

    /**
     * Natural ground, by vanilla path.
     */
    private static final Set<String> NATURAL = Set.of(
            "stone", "granite", "diorite", "andesite", "deepslate", "tuff", "calcite", "dripstone_block",
            "smooth_basalt", "bedrock", "sculk",
            "coal_ore", "iron_ore", "copper_ore", "gold_ore", "redstone_ore", "emerald_ore", "lapis_ore",
            "diamond_ore", "deepslate_coal_ore", "deepslate_iron_ore", "deepslate_copper_ore",
            "deepslate_gold_ore", "deepslate_redstone_ore", "deepslate_emerald_ore", "deepslate_lapis_ore",
            "deepslate_diamond_ore",
            "dirt", "coarse_dirt", "rooted_dirt", "grass_block", "podzol", "mycelium", "mud", "moss_block",
            "pale_moss_block",
            "sand", "red_sand", "gravel", "clay", "sandstone", "red_sandstone", "snow_block", "packed_ice",
            "blue_ice",
            "terracotta", "white_terracotta", "orange_terracotta", "yellow_terracotta", "brown_terracotta",
            "red_terracotta", "light_gray_terracotta",
            "netherrack", "soul_sand", "soul_soil", "crimson_nylium", "warped_nylium", "basalt", "blackstone",
            "magma_block", "nether_gold_ore", "nether_quartz_ore", "ancient_debris",
            "end_stone");

    // Curated categories by vanilla path. An entry starting with "_" matches as a suffix.
    private static final Set<String> REDSTONE = Set.of(
            "redstone_wire", "redstone_torch", "redstone_wall_torch", "redstone_block", "repeater",
            "comparator", "observer", "piston", "sticky_piston", "piston_head", "moving_piston", "dispenser",
            "dropper", "crafter", "hopper", "lever", "daylight_detector", "target", "redstone_lamp",
            "note_block", "tnt", "tripwire", "tripwire_hook", "rail", "powered_rail", "detector_rail",
            "activator_rail", "sculk_sensor", "calibrated_sculk_sensor", "lightning_rod", "_lightning_rod",
            "_button", "_pressure_plate");
    private static final Set<String> CONTAINERS = Set.of(
            "chest", "_chest", "barrel", "furnace", "blast_furnace", "smoker", "hopper", "dispenser",
            "dropper", "crafter", "brewing_stand", "chiseled_bookshelf", "decorated_pot", "jukebox", "lectern",
            "shulker_box", "_shulker_box");
    private static final Set<String> STRUCTURES = Set.of(
            "bricks", "_bricks", "_planks", "_tiles", "_concrete", "_wool", "_glazed_terracotta",
            "cobblestone", "mossy_cobblestone", "smooth_stone", "cut_sandstone", "chiseled_sandstone",
            "smooth_sandstone", "cut_red_sandstone", "chiseled_red_sandstone", "smooth_red_sandstone",
            "polished_andesite", "polished_diorite", "polished_granite", "polished_deepslate",
            "polished_blackstone", "polished_basalt", "polished_tuff", "chiseled_deepslate", "chiseled_tuff",
            "chiseled_polished_blackstone", "purpur_block", "purpur_pillar", "quartz_block", "quartz_pillar",
            "smooth_quartz", "chiseled_quartz_block", "prismarine", "dark_prismarine", "sea_lantern",
            "bookshelf", "packed_mud");

    /**
     * One immutable classification. Appearance, allBlocks and filters live here too, so a bake
     * reads the same ones that built the flags.
     */
    private record Classes(long revision, Appearance appearance, boolean allBlocks, Filters filters,
                           Map<Block, Integer> flags) { }

    private record Bake(boolean enabled, double rounding, Classes classes) { }

    private static final Object LOCK = new Object();
    private static long revisions;
    private static volatile Classes live = new Classes(0, DEFAULT_APPEARANCE, false, DEFAULT_FILTERS,
            new IdentityHashMap<>());
    private static final ThreadLocal<Bake> BAKE = new ThreadLocal<>();

    /**
     * The file layout. Gson runs the initializers, so keys missing from the file keep their
     * defaults.
     */
    private static final class Stored {
        boolean enabled = true;
        boolean collisions = true;
        boolean multiplayerCollisions;
        boolean safeMovement = true;
        double rounding = 0.25;
        Appearance appearance = DEFAULT_APPEARANCE;
        boolean allBlocks;
        Filters filters = DEFAULT_FILTERS;
    }

    private TerrainConfig() { }

    /**
     * Reads the config file. A missing file gives the defaults, and so does one that cannot be
     * read, with a warning.
     */
    public static void load() {
        synchronized (LOCK) {
            Path file = file();
            Stored stored = new Stored();
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    Stored read = GSON.fromJson(reader, Stored.class);
                    // An empty file parses to null.
                    if (read == null) throw new JsonParseException("empty file");
                    stored = read;
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Could not read {}, using defaults", file, e);
                }
            }
            apply(stored);
        }
    }

    /**
     * Saves the settings screen's values. On a failed write nothing changes and false is
     * returned.
     */
    public static boolean saveSettings(double rounding, boolean safeMovement, Appearance appearance, boolean all) {
        synchronized (LOCK) {
            Stored stored = current();
            stored.rounding = rounding;
            stored.safeMovement = safeMovement;
            stored.appearance = appearance;
            stored.allBlocks = all;
            return save(stored);
        }
    }

    public static boolean saveFilters(Filters filters) {
        synchronized (LOCK) {
            Stored stored = current();
            stored.filters = filters;
            return save(stored);
        }
    }

    /**
     * Rebuilds the classification over the block registry, for blocks registered since the last
     * build.
     */
    public static void refreshRegistry() {
        synchronized (LOCK) {
            Classes classes = live;
            rebuild(classes.appearance(), classes.allBlocks(), classes.filters());
        }
    }

    /**
     * Tag members are only known once tags are bound, so tag filters take effect here.
     */
    public static void tagsUpdated() {
        refreshRegistry();
    }

    public static Appearance appearance() { return classes().appearance(); }
    public static boolean allBlocks() { return classes().allBlocks(); }
    public static Filters filters() { return classes().filters(); }
    public static boolean hasTagFilters() { return !live.filters().ignored_tags().isEmpty(); }

    public static boolean ignored(BlockState state) { return (flags(state) & IGNORED) != 0; }
    public static boolean smooth(BlockState state) { return (flags(state) & SMOOTH) != 0; }
    public static boolean leaves(BlockState state) { return (flags(state) & LEAVES) != 0; }
    public static int renderGroup(BlockState state) { return group(flags(state)); }

    /**
     * A full cube that is not smoothed keeps its cube, and smooth terrain meets it flush.
     */
    public static boolean meshAnchor(BlockState state) {
        return (flags(state) & SMOOTH) == 0 && state.isSolidRender();
    }

    public static boolean volume(BlockState state) {
        return (flags(state) & SMOOTH) != 0 || state.isSolidRender();
    }

    public static boolean renderVolume(BlockState state, int group) { return volume(state); }

    /**
     * Smoothed blocks of another group count as anchors, so neighbouring groups meet flush.
     */
    public static boolean renderAnchor(BlockState state, int group) {
        int flags = flags(state);
        return (flags & SMOOTH) == 0 ? state.isSolidRender() : group(flags) != group;
    }

    /**
     * Pins enabled, rounding and the classification for this thread until closed. A nested scope
     * keeps the outer one's values.
     */
    public static BakeScope openBake() {
        Bake outer = BAKE.get();
        if (outer == null) BAKE.set(new Bake(enabled, rounding, live));
        return new BakeScope(outer);
    }

    public static boolean bakeEnabled() {
        Bake bake = BAKE.get();
        return bake != null ? bake.enabled() : enabled;
    }

    public static double bakeRounding() {
        Bake bake = BAKE.get();
        return bake != null ? bake.rounding() : rounding;
    }

    /**
     * Changes with every rebuilt classification, so caches keyed on it drop stale shapes.
     */
    public static long bakeFilterRevision() { return classes().revision(); }

    public static final class BakeScope implements AutoCloseable {
        private final Bake previous;
        private boolean closed;

        private BakeScope(Bake previous) { this.previous = previous; }

        /**
         * Restores the outer scope, or clears the pin. A second close does nothing.
         */
        @Override
        public void close() {
            if (closed) return;
            closed = true;
            if (previous == null) BAKE.remove();
            else BAKE.set(previous);
        }
    }

    private static Classes classes() {
        Bake bake = BAKE.get();
        return bake != null ? bake.classes() : live;
    }

    private static int flags(BlockState state) {
        // Blocks registered after the last build read as 0: plain blocks.
        Integer flags = classes().flags().get(state.getBlock());
        return flags == null ? 0 : flags;
    }

    private static int group(int flags) {
        return (flags & LEAVES) != 0 ? 1 : (flags & LOGS) != 0 ? 2 : 0;
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE);
    }

    private static Stored current() {
        Stored stored = new Stored();
        Classes classes = live;
        stored.enabled = enabled;
        stored.collisions = collisions;
        stored.multiplayerCollisions = multiplayerCollisions;
        stored.safeMovement = safeMovement;
        stored.rounding = rounding;
        stored.appearance = classes.appearance();
        stored.allBlocks = classes.allBlocks();
        stored.filters = classes.filters();
        return stored;
    }

    private static boolean save(Stored stored) {
        normalize(stored);
        if (!write(stored)) return false;
        apply(stored);
        return true;
    }

    /**
     * Writes a temporary file and moves it over the config, so a failed write leaves the old file
     * whole.
     */
    private static boolean write(Stored stored) {
        Path file = file();
        Path temp = file.resolveSibling(FILE + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(temp, GSON.toJson(stored));
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not save {}", file, e);
            try {
                Files.deleteIfExists(temp);
            } catch (IOException | RuntimeException ignored) {
                // The temporary file is harmless and overwritten on the next save.
            }
            return false;
        }
    }

    /**
     * Fills what the file left null and pulls rounding into 0..1. NaN falls back to 0.25.
     */
    private static void normalize(Stored stored) {
        stored.rounding = Double.isNaN(stored.rounding) ? 0.25 : Math.clamp(stored.rounding, 0.0, 1.0);
        if (stored.appearance == null) stored.appearance = DEFAULT_APPEARANCE;
        Filters filters = stored.filters == null ? DEFAULT_FILTERS : stored.filters;
        stored.filters = new Filters(clean(filters.ignored_blocks()), clean(filters.ignored_tags()),
                filters.redstone(), filters.containers(), filters.structures());
    }

    private static List<String> clean(List<String> list) {
        return list == null ? List.of() : list.stream().filter(Objects::nonNull).toList();
    }

    private static void apply(Stored stored) {
        normalize(stored);
        enabled = stored.enabled;
        collisions = stored.collisions;
        multiplayerCollisions = stored.multiplayerCollisions;
        safeMovement = stored.safeMovement;
        rounding = stored.rounding;
        rebuild(stored.appearance, stored.allBlocks, stored.filters);
    }

    /**
     * Classifies every registered block once. Lookups then cost one identity-map read.
     */
    private static void rebuild(Appearance appearance, boolean all, Filters filters) {
        Set<Identifier> ignoredIds = new HashSet<>();
        for (String entry : filters.ignored_blocks()) {
            Identifier id = Identifier.tryParse(entry.trim());
            if (id != null) ignoredIds.add(id);
        }
        Set<Identifier> tags = new HashSet<>();
        for (String entry : filters.ignored_tags()) {
            String value = entry.trim();
            Identifier id = Identifier.tryParse(value.startsWith("#") ? value.substring(1) : value);
            if (id != null) tags.add(id);
        }
        Set<Block> tagged = Collections.newSetFromMap(new IdentityHashMap<>());
        // Tags read empty until bound, which tagsUpdated catches up on.
        if (!tags.isEmpty()) {
            BuiltInRegistries.BLOCK.getTags().filter(tag -> tags.contains(tag.key().location()))
                    .forEach(tag -> tag.values().forEach(tagged::add));
        }

        Map<Block, Integer> flags = new IdentityHashMap<>();
        BuiltInRegistries.BLOCK.stream().forEach(block -> {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (id == null) return;
            String path = id.getPath();
            boolean vanilla = id.getNamespace().equals("minecraft");
            boolean ignored = ignoredIds.contains(id) || tagged.contains(block) || vanilla
                    && (filters.redstone() && listed(REDSTONE, path) || filters.containers() && listed(CONTAINERS, path)
                            || filters.structures() && listed(STRUCTURES, path));
            boolean leaves = path.endsWith("_leaves");
            // Melon and pumpkin stems are crops, not wood.
            boolean logs = path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_hyphae")
                    || path.endsWith("_stem") && !path.endsWith("melon_stem") && !path.endsWith("pumpkin_stem");
            boolean smooth = !ignored && (vanilla && NATURAL.contains(path) || appearance.leaves() && leaves
                    || appearance.logs() && logs || all && block.defaultBlockState().isSolidRender());
            int value = (ignored ? IGNORED : 0) | (smooth ? SMOOTH : 0)
                    | (smooth && leaves ? LEAVES : 0) | (smooth && logs && !leaves ? LOGS : 0);
            if (value != 0) flags.put(block, value);
        });
        live = new Classes(++revisions, appearance, all, filters, flags);
    }

    private static boolean listed(Set<String> list, String path) {
        if (list.contains(path)) return true;
        for (String entry : list) if (entry.startsWith("_") && path.endsWith(entry)) return true;
        return false;
    }
}

/*
 * Edits block filter settings: three category toggles plus a paged list of explicit block ids and
 * "#"-prefixed tag ids, with a search box for adding entries. The constructor copies the saved
 * filters into fields and gathers every registered block id and block tag as sorted candidates.
 * Typing recomputes the matches and enables add, and the suggestion buttons insert or cycle
 * through the matches. rebuildWidgets reruns init after each add, remove or page change, so all
 * edits live in fields such as query, page and entries rather than in widgets. Apply splits the
 * entries back into ids and tags and saves them; cancel discards the edits.
 */
package de.zalnerex.smoothterrain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Curated vanilla category choices plus explicit resource-id and tag overrides.
 */
public final class BlacklistScreen extends Screen {
    private final Screen parent;
    private final List<String> entries = new ArrayList<>();
    private final List<String> candidates = new ArrayList<>();
    private boolean redstone;
    private boolean containers;
    private boolean structures;
    private int page;
    private String query = "";
    private String error = "";
    private EditBox search;
    private Button suggestion;
    private Button add;
    private List<String> matches = List.of();
    private int matchIndex;

    public BlacklistScreen(Screen parent) {
        super(Component.translatable("smoothterrain.blacklist.title"));
        this.parent = parent;
        TerrainConfig.Filters filters = TerrainConfig.filters();
        entries.addAll(filters.ignored_blocks());
        // Stored tags get exactly one leading "#", so "c:glass" and "#c:glass" both become
        // "#c:glass" and compare equal to what canonical produces.
        filters.ignored_tags().forEach(tag -> entries.add("#" + (tag.startsWith("#") ? tag.substring(1) : tag)));
        redstone = filters.redstone();
        containers = filters.containers();
        structures = filters.structures();
        BuiltInRegistries.BLOCK.keySet().forEach(id -> candidates.add(id.toString()));
        BuiltInRegistries.BLOCK.getTags().forEach(tag -> candidates.add("#" + tag.key().location()));
        // Sorting here makes every match list come out in alphabetical order.
        Collections.sort(candidates);
    }

    /**
     * Rows per page are derived from the space left between the fixed header and footer, with at
     * least one; for example, a height of 400 gives (400 - 202) / 22 = 9.
     */
    private int rows() { return Math.max(1, (height - 202) / 22); }
    /**
     * This is ceiling division, so an empty list still reports one page, and 10 entries at 9 rows
     * give 2 pages.
     */
    private int pages() { return Math.max(1, (entries.size() + rows() - 1) / rows()); }
    private Component label(String key, boolean value) {
        return Component.translatable(key).append(": ").append(Component.translatable(value ? "options.on" : "options.off"));
    }

    @Override protected void init() {
        int width = Math.min(380, this.width - 24);
        int left = (this.width - width) / 2;
        // Clamping keeps page valid after a resize or a removal shrinks the page count.
        page = Math.clamp(page, 0, pages() - 1);

        addRenderableWidget(Button.builder(label("smoothterrain.blacklist.redstone", redstone), button -> {
            redstone = !redstone;
            button.setMessage(label("smoothterrain.blacklist.redstone", redstone));
        }).bounds(left, 30, width, 20).build());
        addRenderableWidget(Button.builder(label("smoothterrain.blacklist.containers", containers), button -> {
            containers = !containers;
            button.setMessage(label("smoothterrain.blacklist.containers", containers));
        }).bounds(left, 52, width, 20).build());
        addRenderableWidget(Button.builder(label("smoothterrain.blacklist.structures", structures), button -> {
            structures = !structures;
            button.setMessage(label("smoothterrain.blacklist.structures", structures));
        }).bounds(left, 74, width, 20).build());

        search = addRenderableWidget(new EditBox(font, left, 100, width - 76, 20,
                Component.translatable("smoothterrain.blacklist.search")));
        search.setMaxLength(256);
        search.setHint(Component.literal("minecraft:furnace / #c:glass"));
        // The rebuilt EditBox is new, so the typed text is restored from query. No responder is
        // attached yet, so matchIndex survives the rebuild.
        search.setValue(query);
        add = addRenderableWidget(Button.builder(Component.translatable("smoothterrain.blacklist.add"),
                button -> insert(query)).bounds(left + width - 72, 100, 72, 20).build());
        suggestion = addRenderableWidget(Button.builder(Component.empty(), button -> {
            // Only enabled for a valid new id; uses query, which the responder keeps equal to the
            // box text.
            if (!matches.isEmpty()) insert(matches.get(matchIndex));
        }).bounds(left, 124, width - 26, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            if (!matches.isEmpty()) {
                // Wraps back to the first match after the last one.
                matchIndex = (matchIndex + 1) % matches.size();
                updateSuggestion();
            }
        }).bounds(left + width - 22, 124, 22, 20).build());
        search.setResponder(value -> {
            query = value;
            matchIndex = 0;
            updateSearch();
        });
        // Called explicitly because setValue ran before the responder existed.
        updateSearch();

        for (int row = 0; row < rows(); row++) {
            // Absolute position of this row in entries; index is captured at build time and stays
            // correct because every removal rebuilds the widgets.
            int index = page * rows() + row;
            if (index >= entries.size()) break;
            String entry = entries.get(index);
            Button text = addRenderableWidget(Button.builder(Component.literal(entry), button -> {
                // Copying the entry into the search box fires the responder. The entry is already
                // listed, so add stays disabled and it is excluded from matches.
                search.setValue(entry);
                setFocused(search);
            }).bounds(left, 154 + row * 22, width - 30, 20).build());
            text.setTooltip(Tooltip.create(Component.literal(entry)));
            addRenderableWidget(Button.builder(Component.literal("[X]"), button -> {
                // The current text is kept before rebuildWidgets recreates the search box.
                query = search.getValue();
                entries.remove(index);
                error = "";
                rebuildWidgets();
            }).bounds(left + width - 26, 154 + row * 22, 26, 20).build());
        }

        Button previous = addRenderableWidget(Button.builder(Component.literal("<"), button -> {
            page--;
            rebuildWidgets();
        }).bounds(left, height - 46, 30, 20).build());
        previous.active = page > 0;
        Button next = addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            page++;
            rebuildWidgets();
        }).bounds(left + width - 30, height - 46, 30, 20).build());
        next.active = page + 1 < pages();

        addRenderableWidget(Button.builder(Component.translatable("smoothterrain.settings.apply"),
                button -> apply()).bounds(left, height - 24, (width - 8) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(left + (width + 8) / 2, height - 24, (width - 8) / 2, 20).build());
    }


    /**
     * Trims the input and treats a leading "#" as a tag. A tag needs only a parseable id, while a
     * plain id must also be a registered block. Returns null when neither holds; otherwise returns
     * the id's string form, with "#" kept for tags.
     */
    private String canonical(String input) {
        String value = input.trim();
        boolean tag = value.startsWith("#");
        Identifier id = Identifier.tryParse(tag ? value.substring(1) : value);
        if (id == null || (!tag && !BuiltInRegistries.BLOCK.containsKey(id))) return null;
        return (tag ? "#" : "") + id;
    }

    private void updateSearch() {
        matches = findMatches(query, candidates, entries);
        String value = canonical(query);
        // Add is enabled only for a valid id that is not already listed.
        add.active = value != null && !entries.contains(value);
        updateSuggestion();
    }

    /**
     * Lower-cases and trims only the query, then keeps candidates that contain it as a substring
     * and are not already entries; a blank query yields no matches at all.
     */
    static List<String> findMatches(String query, List<String> candidates, List<String> entries) {
        String normalized = query.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return List.of();
        // A hash set avoids a linear scan of entries for every candidate.
        Set<String> excluded = entries.isEmpty() ? Set.of() : new HashSet<>(entries);
        return candidates.stream().filter(id -> id.contains(normalized) && !excluded.contains(id)).toList();
    }


    private void updateSuggestion() {
        suggestion.active = !matches.isEmpty();
        // With three matches and matchIndex 1, the label reads "+ <id> (2/3)".
        suggestion.setMessage(matches.isEmpty() ? Component.translatable("smoothterrain.blacklist.no_match")
                : Component.literal("+ " + matches.get(matchIndex) + " (" + (matchIndex + 1) + "/" + matches.size() + ")"));
    }

    private void insert(String input) {
        String value = canonical(input);
        // Invalid or duplicate input is ignored without an error message.
        if (value == null || entries.contains(value)) return;
        entries.add(value);
        query = "";
        error = "";
        // Jumps to the page holding the new last entry; with 9 rows and 10 entries, (10 - 1) / 9
        // gives page 1.
        page = (entries.size() - 1) / rows();
        rebuildWidgets();
        // Focus returns to the new search box so that typing can continue.
        setFocused(search);
    }

    private void apply() {
        // Entries without "#" become block ids, and the rest become tags with the "#" stripped,
        // reversing the constructor's normalisation.
        TerrainConfig.Filters filters = new TerrainConfig.Filters(entries.stream().filter(id -> !id.startsWith("#")).toList(),
                entries.stream().filter(id -> id.startsWith("#")).map(id -> id.substring(1)).toList(),
                redstone, containers, structures);
        // On failure, the screen stays open with an error, so the edits are kept for another try.
        if (!TerrainConfig.saveFilters(filters)) {
            error = "smoothterrain.settings.save_failed";
            return;
        }
        // allChanged on the level extractor is only called when a level is loaded.
        if (minecraft.level != null) minecraft.levelExtractor.allChanged();
        onClose();
    }

    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        graphics.centeredText(font, Component.translatable("smoothterrain.blacklist.page",
                page + 1, pages(), entries.size()), width / 2, height - 40, 0xFFDDDDDD);
        if (entries.isEmpty()) graphics.centeredText(font, Component.translatable("smoothterrain.blacklist.empty"),
                width / 2, 160, 0xFFBBBBBB);
        // error holds a translation key; the empty string means no message.
        if (!error.isEmpty()) graphics.centeredText(font, Component.translatable(error), width / 2, height - 58, 0xFFFF7777);
    }
}

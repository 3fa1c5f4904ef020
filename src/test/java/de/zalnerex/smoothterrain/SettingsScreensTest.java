/*
 * Drives the settings screens, the settings key and tag reloads as a player would, and checks the
 * saved file, TerrainConfig's in-memory values and how often the level is rebuilt. Screens come
 * from the mod-menu factory, and the helpers find widgets by type or exact label and press them.
 * The fields capture TerrainConfig's values, the world policy and every block tag binding when the
 * instance is built. reset() writes these back through the save methods into the temporary folder,
 * rebinds the tags, then restores the config property, the level and the screen.
 */
package de.zalnerex.smoothterrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The screens, the key and the tag reload as a player meets them; config starts from the defaults. */
class SettingsScreensTest {
    private static final Minecraft MC = Minecraft.getInstance();
    @TempDir Path dir;
    private final String configDir = System.getProperty("fabric.configDir");
    private final double rounding = TerrainConfig.rounding;
    private final boolean safe = TerrainConfig.safeMovement, all = TerrainConfig.allBlocks();
    private final TerrainConfig.Appearance look = TerrainConfig.appearance();
    private final TerrainConfig.Filters filters = TerrainConfig.filters();
    private final Predicate<BlockGetter> allowed = TerrainCollision.allowedWorld;
    /**
     * Each block tag's contents at construction, bound again in reset() to undo tag reloads.
     */
    private final Map<TagKey<Block>, List<Block>> tags = BuiltInRegistries.BLOCK.getTags()
            .collect(Collectors.toMap(HolderSet.Named::key, HolderSet.Named::contents));

    @BeforeEach
    void defaults() {
        System.setProperty("fabric.configDir", dir.toString());
        TerrainConfig.load();
    }

    @AfterEach
    void reset() {
        // Pointed back at the temporary folder so the saves below succeed after a test turned the
        // config folder into a file.
        System.setProperty("fabric.configDir", dir.toString());
        BuiltInRegistries.BLOCK.bindTags(tags);
        TerrainConfig.saveSettings(rounding, safe, look, all);
        TerrainConfig.saveFilters(filters);
        TerrainCollision.allowedWorld = allowed;
        // System.setProperty rejects a null value, so an unset property is cleared instead.
        if (configDir == null) System.clearProperty("fabric.configDir");
        else System.setProperty("fabric.configDir", configDir);
        MC.level = null;
        MC.gui.setScreen(null);
    }

    private static Screen settings(Screen parent) {
        MC.gui.setScreen(new SmoothTerrainModMenu().getModConfigScreenFactory().create(parent));
        return MC.gui.screen();
    }

    private static List<Button> buttons(String text) {
        // Labels must match exactly; the list is empty when none does.
        return MC.gui.screen().renderables().stream().filter(w -> w instanceof Button && w.getMessage().getString().equals(text))
                .map(Button.class::cast).toList();
    }

    /**
     * getFirst throws when no button has that label, which fails the test.
     */
    private static void press(String text) { buttons(text).getFirst().onPress(); }

    private static <T> T widget(Class<T> type) {
        return MC.gui.screen().renderables().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    private static List<String> drawn() {
        var graphics = new GuiGraphicsExtractor();
        // Draws into a fresh extractor so its collected text can be checked as plain strings.
        MC.gui.screen().extractRenderState(graphics, 0, 0, 0);
        return graphics.drawn.stream().map(GuiGraphicsExtractor.Text::text).toList();
    }

    @Test
    void settingsScreenAppliesCancelsAndKeepsAFailedSave() throws Exception {
        Screen parent = new Screen(Component.literal("Mods")) {};
        // With a level open, applying settings triggers a rebuild.
        MC.level = new ClientLevel();
        int rebuilds = MC.levelExtractor.rebuilds();
        settings(parent);
        // 0.604 reads as 60% and is saved as 0.6, so the value is kept to whole percents.
        widget(AbstractSliderButton.class).setValue(0.604);
        assertEquals("Rounding: 60%", widget(AbstractSliderButton.class).getMessage().getString());
        // Pressing the Stable label switches to experimental movement, saved as safeMovement
        // false.
        press("Movement: Stable");
        press("Apply");
        assertSame(parent, MC.gui.screen());
        assertEquals(rebuilds + 1, MC.levelExtractor.rebuilds());
        JsonObject file = JsonParser.parseString(Files.readString(dir.resolve("smoothterrain.json"))).getAsJsonObject();
        assertEquals(0.6, file.get("rounding").getAsDouble());
        assertFalse(file.get("safeMovement").getAsBoolean());

        settings(parent);
        // Cancel discards these, so the applied 0.6 and experimental movement remain.
        press("Reset to default");
        press("Movement: Experimental");
        press("Cancel");
        assertSame(parent, MC.gui.screen());
        assertEquals(0.6, TerrainConfig.rounding);
        assertFalse(TerrainConfig.safeMovement);

        // The config folder is a file, so the save fails.
        System.setProperty("fabric.configDir", Files.writeString(dir.resolve("file"), "").toString());
        Screen open = settings(parent);
        press("Reset to default");
        press("Apply");
        // After a failed save the screen stays open with the error, and neither the rounding nor
        // the rebuild count changes.
        assertSame(open, MC.gui.screen());
        assertTrue(drawn().contains("The settings could not be saved."));
        assertEquals(0.6, TerrainConfig.rounding);
        assertEquals(rebuilds + 1, MC.levelExtractor.rebuilds());
    }

    @Test
    void settingsKeyOpensTheScreenOnlyInAWorldWithNoScreenOpen() {
        new SmoothTerrainClient().onInitializeClient();
        // Initialising the client registers the settings key.
        assertTrue(KeyMappingHelper.keyMappings().contains(TerrainKeys.SETTINGS));
        TerrainKeys.SETTINGS.click();
        MC.tick();
        assertNull(MC.gui.screen());

        MC.level = new ClientLevel();
        TerrainKeys.SETTINGS.click();
        MC.tick();
        Screen open = assertInstanceOf(RoundingScreen.class, MC.gui.screen());
        // A click while a screen is open leaves that same screen in place.
        TerrainKeys.SETTINGS.click();
        MC.tick();
        assertSame(open, MC.gui.screen());
        // Cancel returns to the screen the key opened from, here none.
        press("Cancel");
        MC.tick();
        assertNull(MC.gui.screen());
    }

    @Test
    void blacklistSearchesAddsRemovesPagesAndApplies() {
        MC.level = new ClientLevel();
        int rebuilds = MC.levelExtractor.rebuilds();
        settings(null);
        press("Blacklist");
        assertTrue(drawn().contains("No blocks or tags are blacklisted."));
        widget(EditBox.class).setValue("glass");
        // With glass typed, > moves to the second of two matches, named in the add button's label.
        press(">");
        press("+ minecraft:glass (2/2)");
        widget(EditBox.class).setValue("#c:glass");
        press("Add");
        // An unknown id and a blank entry are both refused, leaving Add disabled.
        for (String bad : List.of("minecraft:nope", " ")) {
            widget(EditBox.class).setValue(bad);
            press("Add");
            assertFalse(buttons("Add").getFirst().active);
        }
        assertFalse(buttons("No matching block or tag").getFirst().active);
        // Surrounding spaces are trimmed, so the entry is saved as minecraft:stone.
        widget(EditBox.class).setValue(" minecraft:stone ");
        press("Add");
        press("[X]");
        assertEquals(List.of(), buttons("minecraft:glass"));

        // One row a page: "#c:glass" on the first, "minecraft:stone" on the second.
        MC.gui.screen().init(MC, 854, 224);
        assertFalse(buttons("<").getFirst().active);
        // The last > is the page button; the first steps through search matches.
        buttons(">").getLast().onPress();
        assertEquals(1, buttons("minecraft:stone").size());
        assertEquals(List.of(), buttons("#c:glass"));
        assertTrue(drawn().contains("Page 2 of 2 (2 entries)"));
        assertFalse(buttons(">").getLast().active);

        // Apply returns to the main settings screen and rebuilds once.
        press("Apply");
        assertInstanceOf(RoundingScreen.class, MC.gui.screen());
        assertEquals(rebuilds + 1, MC.levelExtractor.rebuilds());
        assertEquals(List.of("minecraft:stone"), TerrainConfig.filters().ignored_blocks());
        // Tags are stored without their #.
        assertEquals(List.of("c:glass"), TerrainConfig.filters().ignored_tags());
        assertTrue(TerrainConfig.ignored(Blocks.STONE.defaultBlockState()));
        assertFalse(TerrainConfig.smooth(Blocks.STONE.defaultBlockState()));
        // Glass stays ignored through c:glass after its block entry was removed.
        assertTrue(TerrainConfig.ignored(Blocks.GLASS.defaultBlockState()));
        assertFalse(TerrainConfig.ignored(Blocks.DIRT.defaultBlockState()));
    }

    @Test
    void appearanceRowFlipsOnlyItsValueAndApplySavesIt() {
        settings(null);
        press("Appearance");
        // Each press flips only its own row; the logs row stays OFF.
        press("Smooth leaves: OFF");
        press("Smooth all full blocks: OFF");
        assertEquals(1, buttons("Smooth leaves: ON").size());
        assertEquals(1, buttons("Smooth logs: OFF").size());
        // Back returns to the main screen, whose Apply saves both the appearance rows and the
        // all-blocks choice.
        press("Back");
        press("Apply");
        assertEquals(new TerrainConfig.Appearance(true, false, true, true, true), TerrainConfig.appearance());
        assertTrue(TerrainConfig.allBlocks());
    }

    @Test
    void tagReloadIgnoresBlocksOfABlacklistedTag() {
        var ground = Map.of(TagKey.<Block>of("minecraft:base_stone_overworld"), List.of(Blocks.STONE));
        var stone = Blocks.STONE.defaultBlockState();
        // The filter names the tag; until tags are bound, stone is not in it and stays smooth.
        TerrainConfig.saveFilters(new TerrainConfig.Filters(List.of(), List.of("#minecraft:base_stone_overworld"), true, true, true));
        MC.level = new ClientLevel();
        int rebuilds = MC.levelExtractor.rebuilds();
        assertTrue(TerrainConfig.smooth(stone));
        // The client's tag update binds stone into the tag, so stone becomes ignored and the level
        // is rebuilt once.
        new ClientPacketListener().handleUpdateTags(new ClientboundUpdateTagsPacket(ground));
        assertTrue(TerrainConfig.ignored(stone));
        assertFalse(TerrainConfig.smooth(stone));
        assertEquals(rebuilds + 1, MC.levelExtractor.rebuilds());

        // The server's binding reclassifies too; without tag filters the client packet rebuilds nothing.
        new ReloadableServerResources(Map.of()).updateComponentsAndStaticRegistryTags();
        assertTrue(TerrainConfig.smooth(stone));
        TerrainConfig.saveFilters(new TerrainConfig.Filters(List.of(), List.of(), true, true, true));
        // With no tag filter, the same packet leaves the rebuild count unchanged.
        new ClientPacketListener().handleUpdateTags(new ClientboundUpdateTagsPacket(ground));
        assertEquals(rebuilds + 1, MC.levelExtractor.rebuilds());
    }
}

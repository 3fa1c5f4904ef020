/*
 * Checks that TerrainConfig writes its settings and filters to the folder named by the
 * fabric.configDir system property, reads them back on load, and keeps its values in memory when a
 * write fails. The property is global state shared with other tests. Each test points it at its
 * temporary folder, and the after-each step reloads defaults and then restores the value read when
 * the instance was made.
 */
package de.zalnerex.smoothterrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerrainConfigTest {
    @TempDir Path dir;
    /**
     * Read once per instance, before any test changes it, so defaults can put it back.
     */
    private final String configDir = System.getProperty("fabric.configDir");

    @AfterEach
    void defaults() {
        // A folder without the file loads the defaults, so later tests start from them.
        System.setProperty("fabric.configDir", dir.resolve("defaults").toString());
        TerrainConfig.load();
        // Restores the folder that other tests expect.
        System.setProperty("fabric.configDir", configDir);
    }

    @Test
    void savedSettingsAndFiltersLoadBack() throws Exception {
        System.setProperty("fabric.configDir", dir.toString());
        var look = new TerrainConfig.Appearance(true, false, true, false, true);
        var filters = new TerrainConfig.Filters(List.of("minecraft:stone"), List.of("minecraft:logs"), false, true, false);
        // The arguments are rounding, safe movement, appearance and the all-blocks switch, as the
        // reads below show; true means the file was written.
        assertTrue(TerrainConfig.saveSettings(0.6, false, look, true));
        assertTrue(TerrainConfig.saveFilters(filters));

        // An empty folder loads the defaults, then the saved file brings the values back.
        System.setProperty("fabric.configDir", Files.createDirectory(dir.resolve("empty")).toString());
        TerrainConfig.load();
        // 0.25 and true are the defaults loaded from a folder that has no file.
        assertEquals(0.25, TerrainConfig.rounding);
        assertTrue(TerrainConfig.safeMovement);
        System.setProperty("fabric.configDir", dir.toString());
        TerrainConfig.load();
        assertEquals(0.6, TerrainConfig.rounding);
        assertFalse(TerrainConfig.safeMovement);
        assertEquals(look, TerrainConfig.appearance());
        assertTrue(TerrainConfig.allBlocks());
        assertEquals(filters, TerrainConfig.filters());
    }

    @Test
    void failedWriteKeepsValues() throws Exception {
        // The config folder is a regular file, so nothing can be written below it.
        System.setProperty("fabric.configDir", Files.writeString(dir.resolve("file"), "").toString());
        double rounding = TerrainConfig.rounding;
        boolean safe = TerrainConfig.safeMovement, all = TerrainConfig.allBlocks();
        var look = TerrainConfig.appearance();
        var filters = TerrainConfig.filters();
        // Each value differs from the current one: 0.4 unless rounding already is 0.4, and both
        // switches flipped. Unchanged values afterwards therefore prove the failed save applied
        // nothing.
        assertFalse(TerrainConfig.saveSettings(rounding == 0.4 ? 0.5 : 0.4, !safe, look, !all));
        assertFalse(TerrainConfig.saveFilters(new TerrainConfig.Filters(List.of(), List.of("c:glass"), true, true, true)));
        assertEquals(rounding, TerrainConfig.rounding);
        assertEquals(safe, TerrainConfig.safeMovement);
        assertEquals(all, TerrainConfig.allBlocks());
        assertEquals(filters, TerrainConfig.filters());
        assertEquals(look, TerrainConfig.appearance());
    }
}

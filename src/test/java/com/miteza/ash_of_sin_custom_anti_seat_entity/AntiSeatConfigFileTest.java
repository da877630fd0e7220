/*
 * Exercises the rule-file helper against a temporary game folder: migration of the two legacy TOML
 * files on first run, a drop-in folder of JSON fragments acting as the whole config, and change
 * detection across every rule file by modification time. Each test first points the game directory
 * at its own temp folder, then drives the helper only through ensureExists, load and
 * hasChangedSince.
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miteza.ash_of_sin_custom_anti_seat_entity.config.AntiSeatConfigFile;
import com.miteza.ash_of_sin_custom_anti_seat_entity.config.AntiSeatJsonParser.RawConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntiSeatConfigFileTest {

    @TempDir
    Path dir;
    private Path config;

    @BeforeEach
    void useTheTempGameFolder() {
        // Must run before any helper call so the helper's paths resolve inside this test's temp
        // folder.
        FMLPaths.setGameDir(dir);
        config = dir.resolve("config/ash_of_sin");
    }

    /**
     * Returns the written path so a test can change its modification time afterwards.
     */
    private Path write(String file, String text) throws Exception {
        Path path = config.resolve(file);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, text);
    }

    @Test
    void migrationTakesTheInterimFileOverTheOlderOneAndOnlyNonEmptyListsAndRealBooleans() throws Exception {
        // The interim file wins where it has a value: villager over zombie, and false over true
        // for the drop flag. Its empty SitEntityList does not replace seats:chair, and the quoted
        // "true" in the older file is not taken, so the destroy flag stays false.
        write("custom_anti_seat_entity.toml", "AntiSeatEntity = [\"minecraft:zombie\"]\n"
                + "SitEntityList = [\"seats:chair\"]\nDropSeatBlock = true\nDestroySeatBlock = \"true\"\n");
        write("custom_anti_seat_entity-common.toml", "[\"Custom Anti Seat Entity\"]\n"
                + "\"Anti-Seat Entity\" = [\"minecraft:villager\"]\nSitEntityList = []\nDropSeatBlock = false\n");

        AntiSeatConfigFile.ensureExists();
        RawConfig migrated = AntiSeatConfigFile.load().config();

        assertEquals(List.of("minecraft:villager"), migrated.antiSeatEntities());
        assertEquals(List.of("seats:chair"), migrated.sitEntities());
        assertFalse(migrated.options().dropSeatBlock());
        assertFalse(migrated.options().destroySeatBlock());
    }

    @Test
    void aDropInFolderAloneIsTheConfigAndItsFragmentsMergeInNameOrder() throws Exception {
        // Names sort as strings, so "10.json" comes before "9.json". The underscore file is
        // skipped, and bare ids gain the minecraft namespace.
        write("custom_anti_seat_entity/9.json", "{\"anti_seat_entities\": [\"nine\"]}");
        write("custom_anti_seat_entity/10.json", "{\"anti_seat_entities\": [\"ten\"]}");
        write("custom_anti_seat_entity/_off.json", "{\"anti_seat_entities\": [\"off\"]}");

        AntiSeatConfigFile.ensureExists();

        // With only a drop-in folder present, ensureExists does not write the main file.
        assertFalse(Files.exists(AntiSeatConfigFile.path()));
        assertEquals(List.of("minecraft:ten", "minecraft:nine"), AntiSeatConfigFile.load().config().antiSeatEntities());
    }

    @Test
    void hasChangedSinceSeesAnyOtherNewestTimeOfTheRuleFiles() throws Exception {
        assertFalse(AntiSeatConfigFile.hasChangedSince(0));
        write("custom_anti_seat_entity.json", "{}");
        Path fragment = write("custom_anti_seat_entity/a.json", "{}");
        // Set a minute in the future, this fragment is the newest file, so its time is the stamp
        // that load returns.
        Files.setLastModifiedTime(fragment, FileTime.fromMillis(System.currentTimeMillis() + 60_000));
        long stamp = AntiSeatConfigFile.load().lastModified();
        assertFalse(AntiSeatConfigFile.hasChangedSince(stamp));

        // Underscore files are ignored here too, even when they are newer than the stamp.
        Path skipped = write("custom_anti_seat_entity/_b.json", "{}");
        Files.setLastModifiedTime(skipped, FileTime.fromMillis(stamp + 60_000));
        assertFalse(AntiSeatConfigFile.hasChangedSince(stamp));

        // Deleting the fragment drops the newest time back to the main file's, and a time older
        // than the stamp still counts as changed.
        Files.delete(fragment);
        assertTrue(AntiSeatConfigFile.hasChangedSince(stamp));
    }
}

/*
 * End-to-end tests, each building a Game in a temp folder and playing the lines a player would
 * type. They cover the first start writing and migrating files, the debug switch, mount outcomes
 * under each mode, the /ashofsin case commands and their permission level, datapack and drop-in
 * fragment merging, live pickup of an edited file, and warnings for bad entries. Outcomes are read
 * from the host's printed lines, the written files or the captured log.
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, each run from the example host as a player would. */
class JobsTest {

    private static final String RIDER_VILLAGER = "{\"anti_seat_entities\": [\"minecraft:villager\"]}";

    @TempDir
    Path dir;

    @Test
    void firstStartWritesTheRuleFileAndCommonConfigAndLogsTheRules() throws Exception {
        Game game = new Game(dir);
        String log = Game.log(() -> game.run("start"));

        Path config = dir.resolve("config/ash_of_sin");
        // The written rule file must match the bundled default character for character.
        try (InputStream template = getClass().getResourceAsStream("/ash_of_sin_custom_anti_seat_entity/default_config.json")) {
            assertEquals(new String(template.readAllBytes(), StandardCharsets.UTF_8),
                    Files.readString(config.resolve("custom_anti_seat_entity.json")));
        }
        assertTrue(Files.readString(config.resolve("custom_anti_seat_entity-common.toml")).contains("Debug = false"));
        // A fresh install logs whitelist mode with no riders.
        assertTrue(log.contains("rules loaded (common-setup): mode=WHITELIST, riders=0"), log);
    }

    @Test
    void firstStartMigratesBothLegacyTomlFiles() throws Exception {
        Game game = new Game(dir);
        game.write("config/ash_of_sin/custom_anti_seat_entity.toml",
                "\"Anti-Seat Entity\" = [\"minecraft:villager\"]\nRemoveSeatEntity = false\n");
        game.write("config/ash_of_sin/custom_anti_seat_entity-common.toml",
                "[\"Custom Anti Seat Entity\"]\nSitBlockList = [\"#minecraft:stairs\"]\nSitTargetMode = \"blacklist\"\n");
        game.run("start");

        // Whitespace is removed first so that only keys and values are compared, not layout.
        String json = Files.readString(dir.resolve("config/ash_of_sin/custom_anti_seat_entity.json")).replaceAll("\\s", "");
        assertTrue(json.contains("\"anti_seat_entities\":[\"minecraft:villager\"]"), json);
        assertTrue(json.contains("\"sit_block_list\":[\"#minecraft:stairs\"]"), json);
        assertTrue(json.contains("\"remove_seat_entity\":false"), json);
        // The lower-case "blacklist" from the old file is written upper-cased.
        assertTrue(json.contains("\"sit_target_mode\":\"BLACKLIST\""), json);
    }

    @Test
    void debugSwitchTurnsTheCancelledMountLineOn() throws Exception {
        for (boolean debug : new boolean[] {true, false}) {
            // Each pass gets its own subfolder, so the second start sees no files from the first.
            Game game = new Game(dir.resolve(String.valueOf(debug)));
            game.rules(RIDER_VILLAGER);
            game.write("config/ash_of_sin/custom_anti_seat_entity-common.toml",
                    "[\"Custom Anti Seat Entity\"]\nDebug = " + debug + "\n");
            game.run("start");
            // The chair is not in the empty sit entity list, so under the default whitelist the
            // mount is cancelled. The cancellation is logged only when Debug is on.
            String log = Game.log(() -> game.run("mount minecraft:villager seats:chair 0 64 0"));
            assertEquals(debug, log.contains("cancelled mount: rider=minecraft:villager seat=seats:chair"), log);
        }
    }

    @Test
    void listedRiderIsStoppedFromUnlistedSeatsInWhitelistMode() throws Exception {
        Game game = new Game(dir);
        // Riders are given by tag, and seats:chair is the only allowed seat.
        game.rules("{\"anti_seat_entities\": [\"#minecraft:villagers\"], \"sit_entity_list\": [\"seats:chair\"]}");
        game.run("start");

        assertEquals("cancelled", game.run("mount minecraft:villager minecraft:boat 0 64 0").get(0));
        assertEquals("allowed", game.run("mount minecraft:villager seats:chair 0 64 0").get(0));
        // A zombie is not a listed rider, so any seat is fine.
        assertEquals("allowed", game.run("mount minecraft:zombie minecraft:boat 0 64 0").get(0));
        // The pig is an unlisted seat but a living one, and under these options that lets the
        // mount through.
        assertEquals("allowed", game.run("mount minecraft:villager minecraft:pig 0 64 0").get(0));
    }

    @Test
    void cancelledMountRemovesTheSeatAndDestroysAndDropsItsBlock() throws Exception {
        Game game = new Game(dir);
        game.rules("{\"options\": {\"destroy_seat_block\": true, \"drop_seat_block\": true, \"sit_target_mode\": \"BLACKLIST\"},"
                + " \"anti_seat_entities\": [\"minecraft:villager\"], \"sit_block_list\": [\"#minecraft:stairs\"]}");
        // The stairs go one block below the seat's position of 3 64 5, where they match as a seat
        // block by tag.
        game.run("start", "setblock 3 63 5 minecraft:oak_stairs");

        // Under BLACKLIST the matched block stops the mount. With no remove_seat_entity given, the
        // seat is still removed, and the block is destroyed and then dropped.
        assertEquals(List.of("cancelled", "seat removed",
                        "block destroyed: minecraft:oak_stairs at BlockPos[x=3, y=63, z=5]",
                        "dropped: minecraft:oak_stairs at BlockPos[x=3, y=63, z=5]"),
                game.run("mount minecraft:villager seats:chair 3 64 5"));
    }

    @Test
    void caseAndCaseInfoShowTheRulesToPermissionLevelFourOnly() throws Exception {
        Game game = new Game(dir);
        game.rules(RIDER_VILLAGER);
        game.run("start");

        String info = "Anti-seat rules: mode WHITELIST, 1 anti-rider entries, 0 sit block entries, 0 sit entity entries, 0 datapack entries";
        // Both forms print the same summary at the default permission level of 4.
        assertEquals(List.of(info, info), game.run("/ashofsin case", "/ashofsin case info"));
        // At level 3 both info and reload are refused, so every printed line is a refusal.
        List<String> refused = game.run("op 3", "/ashofsin case info", "/ashofsin case reload");
        assertEquals(2, refused.size());
        assertTrue(refused.stream().allMatch(line -> line.startsWith("refused")), refused.toString());
    }

    @Test
    void caseReloadRebuildsTheRulesFromTheFiles() throws Exception {
        Game game = new Game(dir);
        game.rules(RIDER_VILLAGER);
        game.run("start");
        // Rewritten after start. The reload reply counts the stone id and the stairs tag as two
        // sit block entries and no longer has the villager.
        game.rules("{\"options\": {\"sit_target_mode\": \"BLACKLIST\"}, \"sit_block_list\": [\"minecraft:stone\", \"#minecraft:stairs\"]}");

        assertEquals(List.of("Anti-seat rules reloaded: mode BLACKLIST, 0 anti-rider entries, 2 sit block entries,"
                + " 0 sit entity entries, 0 datapack entries"), game.run("/ashofsin case reload"));
    }

    @Test
    void datapackRulesMergeOnEachReload() throws Exception {
        Game game = new Game(dir);
        game.rules("{}");
        game.run("start");
        game.write("datapacks/a/data/demo/anti_seat/riders.json",
                "{\"options\": {\"sit_target_mode\": \"BLACKLIST\"}, \"anti_seat_entities\": [\"minecraft:villager\"]}");
        // Files are read both under data/<namespace>/anti_seat and under the mod-named folder
        // inside a namespace.
        game.write("datapacks/b/data/other/ash_of_sin_custom_anti_seat_entity/anti_seat/seats.json",
                "{\"sit_entity_list\": [\"seats:chair\"]}");
        // The underscore file is skipped, so zombie never counts.
        game.write("datapacks/b/data/other/anti_seat/_template.json", "{\"anti_seat_entities\": [\"minecraft:zombie\"]}");

        // The mode stays WHITELIST even though pack a sets BLACKLIST. Pack a's villager and pack
        // b's chair make up the 2 datapack entries.
        assertEquals(List.of("Anti-seat rules: mode WHITELIST, 1 anti-rider entries, 0 sit block entries,"
                + " 1 sit entity entries, 2 datapack entries"), game.run("reload", "/ashofsin case info"));
        // The boat is not the listed chair, so the villager is stopped.
        assertEquals("cancelled", game.run("mount minecraft:villager minecraft:boat 0 64 0").get(0));
    }

    @Test
    void dropInFragmentsMergeAfterTheMainFile() throws Exception {
        Game game = new Game(dir);
        game.rules("{\"options\": {\"sit_target_mode\": \"BLACKLIST\"}}");
        // Fragments merge after the main file, so this WHITELIST replaces the main file's
        // BLACKLIST.
        game.write("config/ash_of_sin/custom_anti_seat_entity/riders.json",
                "{\"options\": {\"sit_target_mode\": \"WHITELIST\"}, \"anti_seat_entities\": [\"minecraft:villager\"]}");
        // Underscore and dot-prefixed names are skipped, which leaves one rider.
        game.write("config/ash_of_sin/custom_anti_seat_entity/_off.json", "{\"anti_seat_entities\": [\"minecraft:zombie\"]}");
        game.write("config/ash_of_sin/custom_anti_seat_entity/.hidden.json", "{\"anti_seat_entities\": [\"minecraft:zombie\"]}");

        assertEquals(List.of("Anti-seat rules: mode WHITELIST, 1 anti-rider entries, 0 sit block entries,"
                + " 0 sit entity entries, 0 datapack entries"), game.run("start", "/ashofsin case info"));
    }

    @Test
    void editedRuleFileTakesEffectWithoutACommand() throws Exception {
        // The watcher runs on the first game folder started; this second one is caught by the
        // timestamp check.
        new Game(dir.resolve("first")).run("start");
        Game game = new Game(dir.resolve("second"));
        game.rules("{}");
        game.run("start");
        // Empty rules let any mount through.
        assertEquals("allowed", game.run("mount minecraft:villager minecraft:boat 0 64 0").get(0));

        game.rules(RIDER_VILLAGER);
        // No command or reload runs between the edit and the next mount, yet the new rule is
        // picked up on its own.
        Thread.sleep(1100);
        assertEquals("cancelled", game.run("mount minecraft:villager minecraft:boat 0 64 0").get(0));
    }

    @Test
    void badEntriesAreWarnedAboutAndTheRestLoads() throws Exception {
        Game game = new Game(dir);
        // One wrong-typed option, one unknown key, and four rider entries of which only the
        // villager is usable.
        game.rules("{\"options\": {\"drop_seat_block\": \"yes\"}, \"colour\": 1,"
                + " \"anti_seat_entities\": [\"\", 7, \"minecraft:ghost\", \"minecraft:villager\"]}");
        String log = Game.log(() -> game.run("start"));

        // The two Chinese phrases are the log wording expected for the number 7 and the empty
        // string. The ghost line names an id that the registered world lacks.
        for (String warning : List.of("'drop_seat_block'", "'colour'", "非字符串", "空条目",
                "anti_seat_entities: 1 unknown entry(ies) ignored: minecraft:ghost")) {
            assertTrue(log.contains(warning), warning + " in " + log);
        }
        // The bad entries do not stop the villager from loading, so the mount is still cancelled.
        assertEquals("cancelled", game.run("mount minecraft:villager minecraft:boat 0 64 0").get(0));
    }
}

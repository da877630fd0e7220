/*
 * Tests the JSON rule parser on its own: id normalization, the key aliases it accepts, how it
 * reports values of the wrong type, and how merge combines two parsed configs. Each parse here
 * reads from a source named "test" and appends to one shared warnings list.
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity;

import static com.miteza.ash_of_sin_custom_anti_seat_entity.config.AntiSeatJsonParser.merge;
import static com.miteza.ash_of_sin_custom_anti_seat_entity.config.AntiSeatJsonParser.normalizeId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.miteza.ash_of_sin_custom_anti_seat_entity.config.AntiSeatJsonParser;
import com.miteza.ash_of_sin_custom_anti_seat_entity.config.AntiSeatJsonParser.RawConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AntiSeatJsonParserTest {

    /**
     * Every parse call in a test shares this list, so warning counts add up across calls.
     */
    private final List<String> warnings = new ArrayList<>();

    private RawConfig parse(String json) {
        return AntiSeatJsonParser.parse(JsonParser.parseString(json).getAsJsonObject(), "test", warnings);
    }

    @Test
    void idsGetANamespaceLoseTheirPrefixAndKeepTheTagMark() {
        // Spaces are trimmed, the entity. or block. prefix is dropped, and a missing namespace
        // becomes minecraft.
        assertEquals("minecraft:villager", normalizeId(" entity.villager "));
        assertEquals("minecraft:oak_stairs", normalizeId("block.oak_stairs"));
        // Without a colon, a dot after any other word acts as the namespace separator.
        assertEquals("chiefs_sofas:corner_seat", normalizeId("chiefs_sofas.corner_seat"));
        // When a colon is present, dots are left alone.
        assertEquals("mod.sub:foo", normalizeId("mod.sub:foo"));
        // An empty namespace is filled with minecraft.
        assertEquals("minecraft:foo", normalizeId(":foo"));
        assertEquals("#minecraft:stairs", normalizeId("#block.stairs"));
        // Blank text, a bare tag mark and a prefix with nothing after it all give null.
        assertNull(normalizeId("  "));
        assertNull(normalizeId("#"));
        assertNull(normalizeId("entity."));
    }

    @Test
    void keyAliasesFillTheSameListsAndUnknownKeysAreWarned() {
        // Only a leading underscore marks a comment key, so "_readme" is passed over silently
        // while "readme_" is the one unknown key warned about. Snake case, dashes and camel case
        // all reach the same list, and "Settings" fills the options.
        RawConfig config = parse("{\"anti_riders\": \"villager\", \"antiSeatEntities\": [\"zombie\"],"
                + " \"Sit-Block-List\": [\"#stairs\"], \"sitEntities\": [\"boat\"], \"_readme\": 1, \"readme_\": 1,"
                + " \"Settings\": {\"drop_seat_block\": true}}");

        assertEquals(List.of("minecraft:villager", "minecraft:zombie"), config.antiSeatEntities());
        assertEquals(List.of("#minecraft:stairs"), config.sitBlocks());
        assertEquals(List.of("minecraft:boat"), config.sitEntities());
        assertTrue(config.options().dropSeatBlock());
        assertEquals(1, warnings.size(), warnings.toString());
        assertTrue(warnings.get(0).contains("'readme_'"));
    }

    @Test
    void optionValuesOfTheWrongTypeOrModeAreWarnedAndKeepTheEarlierValue() {
        // The four warnings are for the string "false", the unknown mode "sideways", the unknown
        // "speed" key and the number given for sit_block_list. The mode " blacklist " is trimmed
        // and upper-cased, and each rejected value leaves the earlier true and BLACKLIST in place.
        RawConfig config = parse("{\"options\": {\"drop_seat_block\": true, \"dropSeatBlock\": \"false\","
                + " \"sit_target_mode\": \" blacklist \", \"sitTargetMode\": \"sideways\", \"speed\": 1},"
                + " \"sit_block_list\": 5}");
        assertTrue(config.options().dropSeatBlock());
        assertEquals("BLACKLIST", config.options().sitTargetMode());
        assertEquals(4, warnings.size(), warnings.toString());

        // An array in place of the options object is warned about and yields empty options. The
        // count reaches 5 because the warnings carry over from the parse above.
        assertTrue(parse("{\"options\": []}").options().isEmpty());
        assertEquals(5, warnings.size());
    }

    @Test
    void mergeAppendsListsAndPatchesOnlyTheOptionsThatAreSet() {
        // Lists are appended with duplicates kept, giving a, b, a. The second config's false
        // replaces true, its missing mode keeps BLACKLIST, and an option that neither config sets
        // stays null.
        RawConfig merged = merge(
                parse("{\"options\": {\"drop_seat_block\": true, \"sit_target_mode\": \"BLACKLIST\"}, \"anti_riders\": \"a\"}"),
                parse("{\"options\": {\"drop_seat_block\": false}, \"anti_riders\": [\"b\", \"a\"]}"));

        assertEquals(List.of("minecraft:a", "minecraft:b", "minecraft:a"), merged.antiSeatEntities());
        assertEquals(false, merged.options().dropSeatBlock());
        assertEquals("BLACKLIST", merged.options().sitTargetMode());
        assertNull(merged.options().removeSeatEntity());
    }
}

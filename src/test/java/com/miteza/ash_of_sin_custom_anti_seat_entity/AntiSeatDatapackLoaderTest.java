/*
 * Runs the datapack loader over two pack folders through the stub resource manager, checking that
 * unreadable files only add warnings while the rest still merge.
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miteza.ash_of_sin_custom_anti_seat_entity.config.AntiSeatDatapackLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntiSeatDatapackLoaderTest {

    @TempDir
    Path packs;

    @Test
    void brokenFilesAreWarnedAboutWhileTheOthersMerge() throws Exception {
        write("a/data/demo/anti_seat/broken.json", "{\"anti_seat_entities\": [");
        // Neither this top-level array nor the .txt file in pack b adds minecraft:zombie to the
        // result.
        write("a/data/demo/anti_seat/list.json", "[\"minecraft:zombie\"]");
        // A single string stands for a one-entry list and gains the minecraft namespace.
        write("a/data/demo/anti_seat/riders.json", "{\"anti_seat_entities\": \"villager\"}");
        write("b/data/demo/anti_seat/notes.txt", "{\"anti_seat_entities\": \"zombie\"}");

        AntiSeatDatapackLoader.Prepared prepared = AntiSeatDatapackLoader.prepare(new ResourceManager(packs));

        assertEquals(List.of("minecraft:villager"), prepared.rules().antiSeatEntities());
        // Two warnings are expected, and the first names broken.json by its namespace and path.
        assertEquals(2, prepared.warnings().size(), prepared.warnings().toString());
        assertTrue(prepared.warnings().get(0).startsWith("demo:anti_seat/broken.json"));
    }

    private void write(String file, String text) throws Exception {
        Path path = packs.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }
}

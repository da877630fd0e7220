/*
 * Test driver that feeds typed lines to the example host over a given game folder and collects
 * what the host prints. The constructor registers a fixed set of entity types and blocks. Tests
 * then start the mod, write rule files and run mounts or commands through run, while log captures
 * standard error around a step.
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity;

import examplehost.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** A game folder driven through the example host, as a player at the console would. */
final class Game {

    /**
     * Each line names an id, optionally the word living, and any tags marked with #. Villager,
     * zombie and pig become living entities, while boat and chair do not.
     */
    private static final String[] WORLD = {
            "entity minecraft:villager living #minecraft:villagers",
            "entity minecraft:zombie living",
            "entity minecraft:pig living",
            "entity minecraft:boat",
            "entity seats:chair #seats:chairs",
            "block minecraft:oak_stairs #minecraft:stairs",
            "block minecraft:stone",
    };

    /**
     * Lets log take lambdas that throw checked exceptions.
     */
    interface Step {
        void run() throws Exception;
    }

    final Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ExampleHost host;

    Game(Path dir) throws IOException {
        this.dir = dir;
        host = new ExampleHost(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        run(WORLD);
    }

    /** Runs the lines and returns what they printed. */
    List<String> run(String... lines) throws IOException {
        // Clears earlier output so each call returns only its own lines.
        out.reset();
        for (String line : lines) {
            host.handle(line);
        }
        return out.toString(StandardCharsets.UTF_8).lines().toList();
    }

    /** Writes a file under the game folder. */
    Path write(String file, String text) throws IOException {
        Path path = dir.resolve(file);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, text);
    }

    Path rules(String text) throws IOException {
        return write("config/ash_of_sin/custom_anti_seat_entity.json", text);
    }

    /** What the mod logged while the step ran. */
    static String log(Step step) throws Exception {
        // Standard error is swapped for the whole JVM, so the finally block must restore it even
        // when the step throws.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            step.run();
        } finally {
            System.setErr(err);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}

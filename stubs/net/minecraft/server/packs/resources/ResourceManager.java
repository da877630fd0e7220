// Stand-in for the game's ResourceManager (the game can't be had here): the data files of the
// datapacks in one folder, each pack a folder <pack>/data/<ns>/...; a later pack (by name) overrides
// an earlier one's file of the same location.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public final class ResourceManager {

    private final Path packs;

    /** host: the folder that holds the loaded datapacks. */
    public ResourceManager(Path packs) {
        this.packs = packs;
    }

    /**
     * Every file {@code data/<ns>/<dir>/<rest>} whose location {@code <ns>:<dir>/<rest>} passes
     * the filter, with its resource.
     */
    public Map<ResourceLocation, Resource> m_214159_(String dir, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Path namespace : list(packs).stream().flatMap(pack -> list(pack.resolve("data")).stream()).toList()) {
            Path base = namespace.resolve(dir);
            if (!Files.isDirectory(base)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(base)) {
                for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                    String path = namespace.relativize(file).toString().replace('\\', '/');
                    ResourceLocation location = ResourceLocation.m_135820_(namespace.getFileName() + ":" + path);
                    if (location != null && filter.test(location)) {
                        found.put(location, new Resource(file));
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return found;
    }

    private static List<Path> list(Path folder) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> children = Files.list(folder)) {
            return children.filter(Files::isDirectory).sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}

// Stand-in for the game's Resource (the game can't be had here): one file of a loaded datapack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Resource {

    private final Path file;

    public Resource(Path file) {
        this.file = file;
    }

    /** Opens it. */
    public InputStream m_215507_() throws IOException {
        return Files.newInputStream(file);
    }
}

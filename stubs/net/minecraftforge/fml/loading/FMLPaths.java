// Stand-in for the mod loader's FMLPaths (the loader can't be had here): the game's folders.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private static Path gameDir = Path.of(".");

    /** host: sets the game folder. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }

    /** {@code <game dir>/config}. */
    public Path get() {
        return gameDir.resolve("config");
    }
}

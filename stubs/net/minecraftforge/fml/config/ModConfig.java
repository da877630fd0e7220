// Stand-in for the mod loader's ModConfig (the loader can't be had here): a config that a mod
// registered, its type, spec and file name under the config folder.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public record ModConfig(Type type, ForgeConfigSpec spec, String fileName) {

    public enum Type {
        COMMON
    }
}

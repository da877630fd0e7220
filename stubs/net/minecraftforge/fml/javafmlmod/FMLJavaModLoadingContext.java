// Stand-in for the mod loader's FMLJavaModLoadingContext (the loader can't be had here): what a mod
// is handed when it is built, its event bus and the configs it registers.
package net.minecraftforge.fml.javafmlmod;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

public class FMLJavaModLoadingContext {

    private final IEventBus modEventBus = new IEventBus();
    private final List<ModConfig> configs = new ArrayList<>();

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /** host: the configs the mod registered. */
    public List<ModConfig> configs() {
        return configs;
    }
}

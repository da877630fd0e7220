/*
 * Sets the mod up at load time. The constructor registers the common TOML config and lets
 * CustomAntiSeatEntityConfig's debug flag switch DebugLogger output. It then makes sure the rules
 * file exists, starts its watcher, and subscribes onCommonSetup, which builds the first rule set.
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity.main;

import com.miteza.ash_of_sin_custom_anti_seat_entity.config.AntiSeatConfigFile;
import com.miteza.ash_of_sin_custom_anti_seat_entity.config.CustomAntiSeatEntityConfig;
import com.miteza.ash_of_sin_custom_anti_seat_entity.config.GeneralConfig;
import com.miteza.ash_of_sin_custom_anti_seat_entity.util.AntiSeatRules;
import com.miteza.ash_of_sin_lib.log.DebugLogger;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(AshOfSin.MODID)
public class AshOfSin {

    public static final String MODID = "ash_of_sin_custom_anti_seat_entity";

    public AshOfSin(FMLJavaModLoadingContext context) {
        context.registerConfig(
                ModConfig.Type.COMMON,
                GeneralConfig.init(),
                "ash_of_sin/custom_anti_seat_entity-common.toml"
        );
        DebugLogger.addEnabledSupplier(CustomAntiSeatEntityConfig::debugEnabled);
        AntiSeatConfigFile.ensureExists();
        AntiSeatConfigFile.startWatcherIfNeeded();

        context.getModEventBus().addListener(this::onCommonSetup);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // The first build runs as queued setup work rather than inside the handler. "common-setup"
        // is passed as the reason shown in the rules-loaded log line.
        event.enqueueWork(() -> AntiSeatRules.reload("common-setup"));
    }
}

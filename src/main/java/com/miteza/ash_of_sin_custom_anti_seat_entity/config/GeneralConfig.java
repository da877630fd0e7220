/*
 * Builds the mod's Forge config spec by letting CustomAntiSeatEntityConfig add its section to a
 * fresh builder; calling init is also what assigns CustomAntiSeatEntityConfig.DEBUG.
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 统一的 Forge 配置注册入口（仅调试开关一项）。反坐垫规则写在
 * {@code config/ash_of_sin/custom_anti_seat_entity.json}。
 */
public final class GeneralConfig {

    private GeneralConfig() {}

    public static ForgeConfigSpec init() {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Sections have to be defined before build() is called, because the built spec reflects
        // only what was added up to that point.
        CustomAntiSeatEntityConfig.init(builder);
        return builder.build();
    }
}

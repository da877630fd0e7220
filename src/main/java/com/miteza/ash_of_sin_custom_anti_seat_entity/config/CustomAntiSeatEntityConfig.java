/*
 * Declares the single "Debug" boolean, defaulting to false, in the "Custom Anti Seat Entity"
 * section of a Forge config spec. init is called with a shared builder from GeneralConfig, and
 * debugEnabled reads the flag, answering false when the read fails.
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 顶层调试开关。日志输出走 Ash Of Sin Lib 的 {@code DebugLogger}；
 * 反坐垫规则写在 {@code config/ash_of_sin/custom_anti_seat_entity.json}。
 */
public final class CustomAntiSeatEntityConfig {

    /**
     * Stays null until init runs; init assigns it while building the spec.
     */
    public static ForgeConfigSpec.BooleanValue DEBUG;

    private CustomAntiSeatEntityConfig() {}

    static void init(ForgeConfigSpec.Builder builder) {
        // push and pop must pair, so that "Debug" is defined under this section and later
        // definitions land outside it.
        builder.push("Custom Anti Seat Entity");

        builder.comment(
                "调试日志开关。",
                "Debug logging switch (output handled by the Ash Of Sin Lib DebugLogger).",
                "反坐垫规则写在 config/ash_of_sin/custom_anti_seat_entity.json。",
                "Seat rules live in config/ash_of_sin/custom_anti_seat_entity.json.");
        DEBUG = builder.define("Debug", false);

        builder.pop();
    }

    /** 调试日志开关。配置未加载时返回 {@code false}。 */
    public static boolean debugEnabled() {
        // A read that fails with IllegalStateException, as happens before the config is loaded, is
        // reported as false instead of propagating.
        try {
            return DEBUG.get();
        } catch (IllegalStateException e) {
            return false;
        }
    }
}

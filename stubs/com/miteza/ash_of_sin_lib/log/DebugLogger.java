// Stand-in for the maker's logging library's DebugLogger (the library can't be had here): debug and
// info lines print only while an added supplier says so; infoAlways, warn and error always print.
// The printing is handed on to SLF4J, as the game does.
package com.miteza.ash_of_sin_lib.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DebugLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger("AshOfSin");
    private static final List<BooleanSupplier> ENABLED = new CopyOnWriteArrayList<>();

    private DebugLogger() {
    }

    public static void addEnabledSupplier(BooleanSupplier supplier) {
        ENABLED.add(supplier);
    }

    private static boolean enabled() {
        return ENABLED.stream().anyMatch(BooleanSupplier::getAsBoolean);
    }

    public static void debug(String message, Object... args) {
        info(message, args);
    }

    public static void info(String message, Object... args) {
        if (enabled()) {
            LOGGER.info(message, args);
        }
    }

    public static void infoAlways(String message, Object... args) {
        LOGGER.info(message, args);
    }

    public static void warn(String message, Object... args) {
        LOGGER.warn(message, args);
    }

    public static void error(String message, Throwable throwable) {
        LOGGER.error(message, throwable);
    }
}

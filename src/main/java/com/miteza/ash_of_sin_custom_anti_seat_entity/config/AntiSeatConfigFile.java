/*
 * Manages the JSON config under the Forge config directory. It creates the file from a bundled
 * template, migrating two older TOML files into it once, reads it together with a drop-in folder
 * of extra JSON fragments, and detects changes. load merges the main file first and then each
 * fragment, in file-name order, through AntiSeatJsonParser.merge, and returns the newest
 * modification time with the result. Changes are noticed by a daemon WatchService thread that
 * calls AntiSeatRules.markReloadPending, or by hasChangedSince comparing that timestamp when the
 * watcher could not start. The parse of the built-in template and its entity ids are cached lazily
 * in volatile fields.
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miteza.ash_of_sin_custom_anti_seat_entity.util.AntiSeatRules;
import com.miteza.ash_of_sin_lib.log.DebugLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * {@code config/ash_of_sin/custom_anti_seat_entity.json}:
 * <pre>
 * {
 *   "options": {
 *     "ignore_living_target": true,
 *     "remove_seat_entity": true,
 *     "destroy_seat_block": false,
 *     "drop_seat_block": false,
 *     "sit_target_mode": "WHITELIST"
 *   },
 *   "anti_seat_entities": [],
 *   "sit_block_list": [],
 *   "sit_entity_list": []
 * }
 * </pre>
 * Legacy TOML files ({@code custom_anti_seat_entity.toml} and {@code custom_anti_seat_entity-common.toml})
 * are migrated into the JSON when the file is first created.
 */
public final class AntiSeatConfigFile {

    public static final String DIRECTORY = "ash_of_sin";
    public static final String FILE_NAME = "custom_anti_seat_entity.json";

    /** Optional drop-in folder: every *.json inside not starting with _ or . is also merged at load. */
    public static final String FOLDER_NAME = "custom_anti_seat_entity";

    private static final String LEGACY_TOML = "custom_anti_seat_entity.toml";
    private static final String INTERIM_TOML = "custom_anti_seat_entity-common.toml";
    private static final String TEMPLATE_RESOURCE = "/ash_of_sin_custom_anti_seat_entity/default_config.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Set before the thread starts and never cleared, so later calls return early.
     */
    private static volatile boolean watcherStarted;
    /**
     * True only after watchLoop has registered both directories. Set false when a key can no
     * longer be reset, or when an error other than interruption ends the loop.
     */
    private static volatile boolean watcherAvailable;
    /**
     * Lazy caches filled by defaults() and builtinEntityIds(). Two threads may both compute them,
     * and the last write wins with a value parsed from the same template.
     */
    private static volatile AntiSeatJsonParser.RawConfig builtinDefaults;
    private static volatile Set<String> builtinEntityIds;

    private AntiSeatConfigFile() {
    }

    /** Parsed config plus the newest modification time across the file and the drop-in folder. */
    public record Loaded(AntiSeatJsonParser.RawConfig config, long lastModified) {
    }

    public static Path configDirectory() {
        return FMLPaths.CONFIGDIR.get().resolve(DIRECTORY);
    }

    public static Path path() {
        return configDirectory().resolve(FILE_NAME);
    }

    public static Path folder() {
        return configDirectory().resolve(FOLDER_NAME);
    }

    /** Whether {@link WatchService} registration succeeded (false → the 1s timestamp fallback is used). */
    public static boolean watcherAvailable() {
        return watcherAvailable;
    }

    /** Creates the default JSON config if neither the file nor the folder exists. */
    public static void ensureExists() {
        Path target = path();
        try {
            // The drop-in folder existing on its own counts as configured, so a setup that uses
            // only fragments never gets a main file written.
            if (Files.exists(target) || Files.exists(folder())) {
                return;
            }
            Files.createDirectories(target.getParent());
            // CREATE_NEW makes the write fail instead of overwriting if the file appears between
            // the check and here; that IOException is logged below.
            Files.writeString(target, initialText(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            DebugLogger.infoAlways("[AntiSeat] default config written to {}", target);
        } catch (IOException exception) {
            DebugLogger.error("[AntiSeat] cannot write default config " + target, exception);
        }
    }

    private static String initialText() {
        String template = templateText();
        JsonObject root = parseObject(template);
        if (root == null) {
            return template;
        }
        // The non-short-circuit | makes both TOML files always get tried. The interim file runs
        // second, so any value it holds overwrites the one taken from the older file. The older
        // file's keys are read at top level, the interim file's under its named section.
        boolean migrated = applyLegacyToml(root, configDirectory().resolve(LEGACY_TOML), null)
                | applyLegacyToml(root, configDirectory().resolve(INTERIM_TOML), "Custom Anti Seat Entity");
        // Without migration the template text is returned verbatim, keeping its layout. Otherwise
        // the modified tree is re-serialized with pretty printing and a trailing line separator.
        return migrated ? GSON.toJson(root) + System.lineSeparator() : template;
    }

    private static boolean applyLegacyToml(final JsonObject root, final Path toml, final String section) {
        if (!Files.isRegularFile(toml)) {
            return false;
        }
        try (CommentedFileConfig legacy = CommentedFileConfig.builder(toml).sync().build()) {
            legacy.load();
            boolean changed = false;

            // Both key spellings are tried and the first non-null value wins. A list replaces the
            // template's array only when it is non-empty.
            Object riders = read(legacy, section, "Anti-Seat Entity", "AntiSeatEntity");
            if (riders instanceof List<?> list && !list.isEmpty()) {
                root.add("anti_seat_entities", toJsonArray(list));
                changed = true;
            }
            Object sitBlocks = read(legacy, section, "SitBlockList");
            if (sitBlocks instanceof List<?> list && !list.isEmpty()) {
                root.add("sit_block_list", toJsonArray(list));
                changed = true;
            }
            Object sitEntities = read(legacy, section, "SitEntityList");
            if (sitEntities instanceof List<?> list && !list.isEmpty()) {
                root.add("sit_entity_list", toJsonArray(list));
                changed = true;
            }

            // The template's options object is reused, so options the legacy file lacks keep their
            // template values. The object is only put back below if it holds something.
            JsonObject options = root.has("options") && root.get("options").isJsonObject()
                    ? root.getAsJsonObject("options") : new JsonObject();
            Object mode = read(legacy, section, "SitTargetMode");
            if (mode instanceof String text && !text.isBlank()) {
                // Normalized, e.g. " whitelist " becomes "WHITELIST".
                options.addProperty("sit_target_mode", text.trim().toUpperCase(Locale.ROOT));
                changed = true;
            }
            // Each flag is read on its own. Only values stored as TOML booleans are copied, so a
            // string such as "true" is ignored.
            changed |= migrateBoolean(legacy, options, section, "IgnoreLivingTarget", "ignore_living_target");
            changed |= migrateBoolean(legacy, options, section, "RemoveSeatEntity", "remove_seat_entity");
            changed |= migrateBoolean(legacy, options, section, "DestroySeatBlock", "destroy_seat_block");
            changed |= migrateBoolean(legacy, options, section, "DropSeatBlock", "drop_seat_block");
            if (options.size() > 0) {
                root.add("options", options);
            }
            if (changed) {
                DebugLogger.infoAlways("[AntiSeat] migrated legacy config {} into {}",
                        toml.getFileName(), FILE_NAME);
            }
            return changed;
        } catch (Exception exception) {
            DebugLogger.warn("[AntiSeat] failed to read legacy config {}: {}", toml.getFileName(), exception.toString());
            return false;
        }
    }

    private static boolean migrateBoolean(final CommentedFileConfig legacy, final JsonObject options,
                                          final String section, final String legacyKey, final String jsonKey) {
        Object value = read(legacy, section, legacyKey);
        if (value instanceof Boolean flag) {
            options.addProperty(jsonKey, flag);
            return true;
        }
        return false;
    }

    private static Object read(final CommentedFileConfig file, final String section, final String... keys) {
        for (String key : keys) {
            // Section and key are joined into a dotted path, e.g. section "Custom Anti Seat
            // Entity" and key "SitBlockList" give "Custom Anti Seat Entity.SitBlockList".
            Object value = file.get(section == null ? key : section + "." + key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static JsonArray toJsonArray(final List<?> list) {
        JsonArray array = new JsonArray();
        for (Object entry : list) {
            // Non-string and blank entries are dropped and the rest are trimmed, e.g. ["
            // minecraft:boat ", "", 3] becomes ["minecraft:boat"].
            if (entry instanceof String text && !text.isBlank()) {
                array.add(text.trim());
            }
        }
        return array;
    }

    /** Returns the merged config of the file and the drop-in folder, or null if reading failed. */
    public static Loaded load() {
        Path target = path();
        try {
            // Called first, so a missing config is created from the template before anything is
            // read.
            ensureExists();
            List<String> problems = new ArrayList<>();
            AntiSeatJsonParser.RawConfig merged = AntiSeatJsonParser.RawConfig.EMPTY;
            // Stays Long.MIN_VALUE when neither the file nor any fragment exists, which is the
            // same value defaults() reports.
            long newest = Long.MIN_VALUE;

            // The main file is merged before any fragment, so fragments are combined on top of it.
            if (Files.isRegularFile(target)) {
                merged = AntiSeatJsonParser.merge(merged, readFile(target, problems));
                newest = Math.max(newest, Files.getLastModifiedTime(target).toMillis());
            }
            Path drops = folder();
            if (Files.isDirectory(drops)) {
                List<Path> fragments = new ArrayList<>();
                try (Stream<Path> stream = Files.list(drops)) {
                    stream.filter(AntiSeatConfigFile::isRuleFile).forEach(fragments::add);
                }
                // Sorted by plain string order of file names, so "10.json" is merged before
                // "2.json"; the order Files.list returns is not relied on.
                fragments.sort(Comparator.comparing(candidate -> candidate.getFileName().toString()));
                for (Path fragment : fragments) {
                    merged = AntiSeatJsonParser.merge(merged, readFile(fragment, problems));
                    newest = Math.max(newest, Files.getLastModifiedTime(fragment).toMillis());
                }
            }
            // Per-file problems are only logged. A bad file contributes RawConfig.EMPTY and the
            // others still load. null is returned only when an exception escapes, such as from
            // listing the folder or reading a timestamp.
            problems.forEach(message -> DebugLogger.warn("[AntiSeat] {}", message));
            return new Loaded(merged, newest);
        } catch (Exception exception) {
            DebugLogger.error("[AntiSeat] failed to read config " + target, exception);
            return null;
        }
    }

    private static AntiSeatJsonParser.RawConfig readFile(final Path file, final List<String> problems) {
        String name = file.getFileName().toString();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            // Valid JSON that is not an object, such as an array, is recorded as a problem instead
            // of being thrown.
            if (root == null || !root.isJsonObject()) {
                problems.add(name + ": 根节点必须是 JSON 对象");
                return AntiSeatJsonParser.RawConfig.EMPTY;
            }
            // The source label "config:<name>" is handed to the parser along with the shared
            // problems list.
            return AntiSeatJsonParser.parse(root.getAsJsonObject(), "config:" + name, problems);
        } catch (Exception exception) {
            problems.add(name + ": " + exception);
            return AntiSeatJsonParser.RawConfig.EMPTY;
        }
    }

    private static boolean isRuleFile(final Path path) {
        String name = path.getFileName().toString();
        // endsWith is case-sensitive, so "extra.JSON" is ignored, just as "_draft.json" and
        // ".hidden.json" are.
        return Files.isRegularFile(path) && name.endsWith(".json")
                && !name.startsWith("_") && !name.startsWith(".");
    }

    /** Parse of the bundled template. */
    public static Loaded defaults() {
        // The volatile field is read once into a local, so the null check and the return use the
        // same value.
        AntiSeatJsonParser.RawConfig cached = builtinDefaults;
        if (cached == null) {
            // Parse problems in the bundled template are collected and then discarded.
            List<String> ignored = new ArrayList<>();
            JsonObject template = parseObject(templateText());
            cached = template == null ? AntiSeatJsonParser.RawConfig.EMPTY
                    : AntiSeatJsonParser.parse(template, "builtin:default_config.json", ignored);
            builtinDefaults = cached;
        }
        // Long.MIN_VALUE is the timestamp because no file backs the built-in defaults.
        return new Loaded(cached, Long.MIN_VALUE);
    }

    /** All built-in default entity ids. */
    public static Set<String> builtinEntityIds() {
        Set<String> cached = builtinEntityIds;
        if (cached == null) {
            // A LinkedHashSet drops duplicate ids while keeping template order.
            cached = new LinkedHashSet<>(defaults().config().antiSeatEntities());
            builtinEntityIds = cached;
        }
        return cached;
    }

    /**
     * Whether the config tree changed since {@code stamp}. Backstop for when the directory {@link
     * WatchService} is unavailable. Returns false on I/O errors.
     */
    public static boolean hasChangedSince(final long stamp) {
        try {
            // Recomputes the same maximum as load, from the main file and the fragments that
            // isRuleFile accepts.
            long newest = Long.MIN_VALUE;
            Path target = path();
            if (Files.isRegularFile(target)) {
                newest = Math.max(newest, Files.getLastModifiedTime(target).toMillis());
            }
            Path drops = folder();
            if (Files.isDirectory(drops)) {
                try (Stream<Path> stream = Files.list(drops)) {
                    for (Path fragment : stream.filter(AntiSeatConfigFile::isRuleFile).toList()) {
                        newest = Math.max(newest, Files.getLastModifiedTime(fragment).toMillis());
                    }
                }
            }
            // The comparison uses != rather than >, so a file whose time goes backwards also
            // counts as a change. With no files at all the answer is false.
            return newest != Long.MIN_VALUE && newest != stamp;
        } catch (IOException exception) {
            return false;
        }
    }

    /** Starts the daemon {@link WatchService} thread once. */
    public static void startWatcherIfNeeded() {
        if (watcherStarted) {
            return;
        }
        watcherStarted = true;
        // Daemon status and lowest priority mean this blocking thread does not keep the JVM
        // running.
        Thread thread = new Thread(AntiSeatConfigFile::watchLoop, "ash-of-sin-case-config-watcher");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static void watchLoop() {
        Path target = path();
        Path directory = target.getParent();
        Path drops = folder();
        try {
            // Both directories are created before registering them with the watch service.
            Files.createDirectories(directory);
            Files.createDirectories(drops);
            try (WatchService service = FileSystems.getDefault().newWatchService()) {
                directory.register(service, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
                drops.register(service, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
                String fileName = target.getFileName().toString();
                String dropName = drops.getFileName().toString();
                // Marked available only after both registrations have succeeded.
                watcherAvailable = true;
                while (!Thread.currentThread().isInterrupted()) {
                    // take blocks until a key is signalled, so the loop idles without polling.
                    WatchKey key = service.take();
                    // Any change inside the drop-in folder is relevant, not only the folder itself.
                    boolean inDrops = drops.equals(key.watchable());
                    boolean relevant = false;
                    for (WatchEvent<?> event : key.pollEvents()) {
                        if (event.context() instanceof Path changed) {
                            Path changedName = changed.getFileName();
                            // In the config directory only events naming the JSON file or the
                            // drop-in folder count; other files there, such as the TOML files, are
                            // ignored.
                            if (changedName != null && (inDrops || fileName.equals(changedName.toString())
                                    || dropName.equals(changedName.toString()))) {
                                relevant = true;
                            }
                        }
                    }
                    // A key that cannot be reset is no longer valid, e.g. its directory was
                    // removed. The loop then ends, the thread exits and is reported unavailable.
                    if (!key.reset()) {
                        watcherAvailable = false;
                        break;
                    }
                    if (relevant) {
                        // No reload runs on this thread; AntiSeatRules is only told that one is
                        // pending, tagged "config-watcher".
                        AntiSeatRules.markReloadPending("config-watcher");
                    }
                }
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before the thread ends.
            Thread.currentThread().interrupt();
        } catch (Throwable throwable) {
            watcherAvailable = false;
            DebugLogger.warn("[AntiSeat] config watcher unavailable (falling back to the 1s timestamp check): {}",
                    throwable.toString());
        }
    }

    private static String templateText() {
        try (InputStream stream = AntiSeatConfigFile.class.getResourceAsStream(TEMPLATE_RESOURCE)) {
            if (stream != null) {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            DebugLogger.warn("[AntiSeat] cannot read bundled default config: {}", exception.toString());
        }
        // Fallback used when the bundled resource is missing or unreadable; a missing resource
        // logs nothing.
        return "{\n"
                + "  \"options\": {\n"
                + "    \"ignore_living_target\": true,\n"
                + "    \"remove_seat_entity\": true,\n"
                + "    \"destroy_seat_block\": false,\n"
                + "    \"drop_seat_block\": false,\n"
                + "    \"sit_target_mode\": \"WHITELIST\"\n"
                + "  },\n"
                + "  \"anti_seat_entities\": [],\n"
                + "  \"sit_block_list\": [],\n"
                + "  \"sit_entity_list\": []\n"
                + "}\n";
    }

    private static JsonObject parseObject(final String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            // Returns null for malformed text or a non-object root, which initialText and defaults
            // treat as having no template tree.
            return element == null || !element.isJsonObject() ? null : element.getAsJsonObject();
        } catch (Exception exception) {
            return null;
        }
    }
}

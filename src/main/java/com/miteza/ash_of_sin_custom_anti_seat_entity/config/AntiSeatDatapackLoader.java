/*
 * Collects anti-seat rules from datapack JSON during resource reload and publishes them for
 * AntiSeatRules. ReloadListener adds a DatapackListener on each AddReloadListenerEvent. The
 * listener's first phase calls prepare, which reads and merges the files into a Prepared value.
 * Its second phase hands that value to apply, which swaps the volatile rules field and asks
 * AntiSeatRules to rebuild. Readers get the last published RawConfig through rules() and
 * entryCount().
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.miteza.ash_of_sin_custom_anti_seat_entity.util.AntiSeatRules;
import com.miteza.ash_of_sin_lib.log.DebugLogger;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Loads anti-seat rules from datapacks: {@code data/<namespace>/anti_seat/*.json}, same schema as the
 * config file (the {@code options} block is ignored). All files are merged on reload.
 */
public final class AntiSeatDatapackLoader {

    public static final String DIRECTORY = "anti_seat";

    /** Scanned directories: the plain one and one under the mod's own folder. */
    private static final List<String> DIRECTORIES = List.of(
            DIRECTORY,
            "ash_of_sin_custom_anti_seat_entity/" + DIRECTORY);

    /**
     * Starts as EMPTY until the first apply, and is replaced as a whole rather than modified, so
     * readers always see one complete merge.
     */
    private static volatile AntiSeatJsonParser.RawConfig rules = AntiSeatJsonParser.RawConfig.EMPTY;

    private AntiSeatDatapackLoader() {
    }

    public static AntiSeatJsonParser.RawConfig rules() {
        return rules;
    }

    public static int entryCount() {
        // The field is read once, so all three sizes come from the same published config.
        AntiSeatJsonParser.RawConfig current = rules;
        return current.antiSeatEntities().size() + current.sitBlocks().size() + current.sitEntities().size();
    }

    /** Human-readable source path. */
    public static String pathDescription() {
        return "data/<namespace>/" + DIRECTORY + "/*.json";
    }

    /** Scans all datapack JSON files; returns the merged rules plus per-file warnings. */
    public static Prepared prepare(final ResourceManager manager) {
        List<String> problems = new ArrayList<>();
        Map<ResourceLocation, Resource> resources = new LinkedHashMap<>();
        // Both directory listings go into one map keyed by location. The two directories give
        // different paths, so entries from one do not replace those from the other.
        for (String directory : DIRECTORIES) {
            resources.putAll(manager.m_214159_(directory,
                    location -> location.m_135815_().endsWith(".json")));
        }
        List<ResourceLocation> ordered = new ArrayList<>(resources.keySet());
        // Sorted by the full "namespace:path" text, so the namespace decides the order first, e.g.
        // "a:anti_seat/z.json" merges before "b:anti_seat/a.json".
        ordered.sort(Comparator.comparing(ResourceLocation::toString));

        AntiSeatJsonParser.RawConfig merged = AntiSeatJsonParser.RawConfig.EMPTY;
        for (ResourceLocation location : ordered) {
            // Underscore/dot-prefixed names are templates and are skipped.
            if (isTemplateName(location.m_135815_())) {
                continue;
            }
            String source = "datapack:" + location;
            try (Reader reader = new InputStreamReader(resources.get(location).m_215507_(), StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(reader);
                if (root == null || !root.isJsonObject()) {
                    problems.add(location + ": 根节点必须是 JSON 对象");
                    continue;
                }
                AntiSeatJsonParser.RawConfig parsed = AntiSeatJsonParser.parse(root.getAsJsonObject(), source, problems);
                // Options are replaced with OptionsPatch.EMPTY, so datapacks add only the three
                // lists and cannot change options.
                merged = AntiSeatJsonParser.merge(merged, new AntiSeatJsonParser.RawConfig(
                        AntiSeatJsonParser.OptionsPatch.EMPTY,
                        parsed.antiSeatEntities(), parsed.sitBlocks(), parsed.sitEntities()));
            } catch (Exception exception) {
                // A failing file is recorded and skipped, and the remaining files are still
                // merged.
                problems.add(location + ": " + exception);
            }
        }
        // Warnings are copied into an unmodifiable list before being handed on.
        return new Prepared(merged, List.copyOf(problems));
    }

    /** Publishes the merged datapack rules and recompiles the active anti-seat rules. */
    public static void apply(final Prepared prepared) {
        // Stored before AntiSeatRules.reload is called, so the rebuild triggered here runs after
        // the new datapack rules are visible through rules().
        rules = prepared.rules();
        prepared.warnings().forEach(message -> DebugLogger.warn("[AntiSeat] {}", message));
        AntiSeatRules.reload("datapack");
    }

    private static boolean isTemplateName(final String path) {
        int slash = path.lastIndexOf('/');
        // Only the last path segment is tested, e.g. "anti_seat/sub/_base.json" is skipped but
        // "anti_seat/_sub/base.json" is not.
        String name = slash < 0 ? path : path.substring(slash + 1);
        return name.startsWith("_") || name.startsWith(".");
    }

    /** Datapack prescan result, computed off the main thread during reload. */
    public record Prepared(AntiSeatJsonParser.RawConfig rules, List<String> warnings) {
    }

    @Mod.EventBusSubscriber(modid = "ash_of_sin_custom_anti_seat_entity", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ReloadListener {

        private ReloadListener() {
        }

        @SubscribeEvent
        public static void onAddReloadListeners(final AddReloadListenerEvent event) {
            // A new listener instance is added on every such event.
            event.addListener(new DatapackListener());
        }
    }

    private static final class DatapackListener extends SimplePreparableReloadListener<Prepared> {

        @Override
        protected Prepared m_5944_(final ResourceManager resources, final ProfilerFiller profiler) {
            // Runs prepare in the listener's first phase; the Prepared result is passed unchanged
            // to the second phase below, which calls apply.
            return prepare(resources);
        }

        @Override
        protected void m_5787_(final Prepared prepared, final ResourceManager resources, final ProfilerFiller profiler) {
            apply(prepared);
        }
    }
}

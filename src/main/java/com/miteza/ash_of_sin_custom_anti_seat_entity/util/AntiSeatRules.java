/*
 * Turns the rules file, merged with datapack entries, into an immutable Rules snapshot and decides
 * for each seat and rider whether sitting is blocked. Readers call rules(), which returns the
 * volatile cached snapshot unless a reload was flagged or a file poll, made at most once per
 * second, reports a change. Rebuilds run under LOCK, and build() publishes the snapshot and resets
 * the pending flag, reason and poll time together. scheduleCleanup queues seat removal or block
 * breaking on the server thread with the Rules it was handed, so a later reload does not alter
 * that queued work.
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity.util;

import com.miteza.ash_of_sin_custom_anti_seat_entity.config.AntiSeatConfigFile;
import com.miteza.ash_of_sin_custom_anti_seat_entity.config.AntiSeatDatapackLoader;
import com.miteza.ash_of_sin_custom_anti_seat_entity.config.AntiSeatJsonParser;
import com.miteza.ash_of_sin_lib.log.DebugLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reload-able filter rules for anti-sit and sit-blocks.
 *
 * <ul>
 *   <li>{@link #markReloadPending(String)} only sets {@link #reloadPending}; this is cheap on the hot path.</li>
 *   <li>{@link #rules()} rebuilds lazily when a reload is pending or the config file changed, then caches.</li>
 * </ul>
 */
public final class AntiSeatRules {

    /**
     * Caps how many unknown ids warnUnknown prints by name; any beyond it are summarised as a
     * count.
     */
    private static final int MAX_WARN_IDS = 12;
    /**
     * Minimum gap between file checks on the fast path, so most rules() calls cost only a clock
     * read.
     */
    private static final long CONFIG_POLL_INTERVAL_MS = 1000L;

    private static final Object LOCK = new Object();

    private static final Rules INACTIVE = new Rules(
            Options.DEFAULT,
            Set.of(), List.of(),
            Set.of(), List.of(),
            Set.of(), List.of(),
            0
    );

    /**
     * Last built snapshot; it stays null until the first build, which sends rules() into the
     * locked path.
     */
    private static volatile Rules cached;

    private static volatile boolean reloadPending;
    private static volatile String pendingReason;
    private static volatile long lastPolledMs;
    /**
     * Long.MIN_VALUE until a build stores the loaded file's lastModified(); hasChangedSince
     * compares against it.
     */
    private static volatile long configStamp = Long.MIN_VALUE;

    private AntiSeatRules() {
    }

    public static Rules rules() {
        Rules current = cached;
        // The fast path reads the volatile fields without locking. configChanged() may return
        // false only because the last poll was under a second ago.
        if (current != null && !reloadPending && !configChanged()) {
            return current;
        }

        synchronized (LOCK) {
            current = cached;
            // Checked again under the lock: if another thread rebuilt the rules while this one
            // waited, those rules are returned and no second build runs. The files are compared
            // directly, as configChanged() would skip the check it just made a moment ago.
            if (current != null && !reloadPending && !AntiSeatConfigFile.hasChangedSince(configStamp)) {
                return current;
            }
            // A reason stored by markReloadPending goes into the log; without one, the rebuild
            // came from a file change or first use and logs "lazy".
            return build(pendingReason == null ? "lazy" : pendingReason);
        }
    }

    /**
     * Rebuilds even when nothing is pending; common setup uses this for the first load.
     */
    public static Rules reload(String reason) {
        synchronized (LOCK) {
            return build(reason);
        }
    }

    public static void markReloadPending(String reason) {
        // Only the first reason since the last build is kept; later calls while a reload is
        // pending just leave the flag set.
        if (!reloadPending) {
            pendingReason = reason;
        }
        reloadPending = true;
    }

    private static boolean configChanged() {
        long now = System.currentTimeMillis();
        // Example: with the last poll at 5000 ms, a call at 5600 ms gives 600 < 1000 and returns
        // false without touching the file; a call at 6000 ms polls and moves lastPolledMs.
        if (now - lastPolledMs < CONFIG_POLL_INTERVAL_MS) {
            return false;
        }
        lastPolledMs = now;
        return AntiSeatConfigFile.hasChangedSince(configStamp);
    }

    /**
     * Called only under LOCK, by rules() and reload(), since it writes every piece of shared
     * state.
     */
    private static Rules build(String reason) {
        AntiSeatConfigFile.Loaded file = AntiSeatConfigFile.load();
        if (file == null) {
            // Keep the last good rules if the config could not be loaded
            Rules previous = cached;
            if (previous != null) {
                reloadPending = false;
                pendingReason = null;
                return previous;
            }

            // With no earlier rules to keep, built-in defaults are used so the first build still
            // produces rules.
            file = AntiSeatConfigFile.defaults();
        }

        // File and datapack entries are merged before parsing, so both sources end up in the same
        // sets and tag lists.
        AntiSeatJsonParser.RawConfig merged = AntiSeatJsonParser.merge(
                file.config(),
                AntiSeatDatapackLoader.rules()
        );

        // Options the merged config leaves null keep their DEFAULT values.
        Options options = Options.DEFAULT.with(merged.options());
        Rules rules = new Rules(
                options,
                parseEntityTypes(merged.antiSeatEntities(), "anti_seat_entities"),
                parseEntityTags(merged.antiSeatEntities()),
                parseBlocks(merged.sitBlocks(), "sit_block_list"),
                parseBlockTags(merged.sitBlocks()),
                parseEntityTypes(merged.sitEntities(), "sit_entity_list"),
                parseEntityTags(merged.sitEntities()),
                AntiSeatDatapackLoader.entryCount()
        );
        cached = rules;
        configStamp = file.lastModified();
        reloadPending = false;
        pendingReason = null;
        // Resetting the poll time makes the next file check wait a full interval after this build.
        lastPolledMs = System.currentTimeMillis();
        DebugLogger.infoAlways(
                "[AntiSeat] rules loaded ({}): mode={}, riders={}, sitBlocks={}, sitEntities={}, datapack={}",
                reason,
                options.modeName(),
                rules.antiRiderCount(),
                rules.sitBlockCount(),
                rules.sitEntityCount(),
                rules.datapackEntries()
        );
        return rules;
    }

    /**
     * Schedule optional seat removal / seat block destroy on server thread.
     * No-op if neither option is enabled or the seat is null, already removed or a living entity.
     */
    public static void scheduleCleanup(Rules rules, Entity seat, Level level) {
        if (seat == null || seat.m_213877_() || seat instanceof LivingEntity) {
            return;
        }
        Options opt = rules.options();
        if (!opt.removeSeatEntity() && !opt.destroySeatBlock()) {
            return;
        }
        // Cleanup happens only for a ServerLevel; any other level returns here.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        MinecraftServer server = serverLevel.m_7654_();
        // The task uses the Rules passed in here, even if a reload happens before it runs.
        server.execute(() -> handleSeat(rules, seat, level));
    }

    /**
     * Runs later on the server thread, so the seat is checked again instead of trusting the checks
     * made when scheduling.
     */
    private static void handleSeat(Rules rules, Entity seat, Level level) {
        if (seat == null || seat.m_213877_() || seat instanceof LivingEntity) {
            return;
        }
        Options opt = rules.options();
        if (opt.removeSeatEntity()) {
            // While m_20197_() is non-empty the seat is left in place, and the block step below is
            // skipped too.
            if (!seat.m_20197_().isEmpty()) {
                return;
            }
            seat.m_146870_();
        }
        if (opt.destroySeatBlock()) {
            // The search uses the seat's positions after any removal above; the block is broken
            // only when one of them holds a listed block, with drops set by dropSeatBlock.
            BlockPos pos = rules.matchedSitBlockPos(seat, level);
            if (pos != null && !level.m_8055_(pos).m_60795_()) {
                level.m_46961_(pos, opt.dropSeatBlock());
            }
        }
    }

    /**
     * Collects plain ids into a set. Entries starting with "#" are tags handled by
     * parseEntityTags, so each entry goes to exactly one of the two.
     */
    private static Set<EntityType<?>> parseEntityTypes(List<String> entries, String key) {
        Set<EntityType<?>> set = new HashSet<>(Math.max(4, entries.size()));
        List<String> missing = new ArrayList<>();
        for (String id : entries) {
            if (id.startsWith("#")) {
                continue;
            }
            // An id that parses to null or is absent from the registry is gathered for one summary
            // warning instead of failing the build.
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                set.add(ForgeRegistries.ENTITY_TYPES.getValue(rl));
            } else {
                missing.add(id);
            }
        }
        warnUnknown(key, missing);
        // Read-only because the Rules record hands it to every caller.
        return Collections.unmodifiableSet(set);
    }

    private static Set<Block> parseBlocks(List<String> entries, String key) {
        Set<Block> set = new HashSet<>(Math.max(4, entries.size()));
        List<String> missing = new ArrayList<>();
        for (String id : entries) {
            if (id.startsWith("#")) {
                continue;
            }
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl != null && ForgeRegistries.BLOCKS.containsKey(rl)) {
                set.add(ForgeRegistries.BLOCKS.getValue(rl));
            } else {
                missing.add(id);
            }
        }
        warnUnknown(key, missing);
        return Collections.unmodifiableSet(set);
    }

    /**
     * Keeps only "#" entries, without the prefix. Tags are not checked against any registry, so an
     * unknown tag is kept with no warning; only one that parses to null is dropped.
     */
    private static List<TagKey<EntityType<?>>> parseEntityTags(List<String> entries) {
        List<TagKey<EntityType<?>>> tags = new ArrayList<>();
        for (String id : entries) {
            if (!id.startsWith("#")) {
                continue;
            }
            ResourceLocation rl = ResourceLocation.m_135820_(id.substring(1));
            if (rl != null) {
                tags.add(TagKey.m_203882_(Registries.f_256939_, rl));
            }
        }
        return List.copyOf(tags);
    }

    /**
     * Same as parseEntityTags, but builds block tags.
     */
    private static List<TagKey<Block>> parseBlockTags(List<String> entries) {
        List<TagKey<Block>> tags = new ArrayList<>();
        for (String id : entries) {
            if (!id.startsWith("#")) {
                continue;
            }
            ResourceLocation rl = ResourceLocation.m_135820_(id.substring(1));
            if (rl != null) {
                tags.add(TagKey.m_203882_(Registries.f_256747_, rl));
            }
        }
        return List.copyOf(tags);
    }

    /**
     * Built-in defaults may list entries from optional mods.
     * Those entries are skipped with a debug message when the mod is not installed.
     * Only warn about unknown ids that are not part of our built-in defaults.
     */
    private static void warnUnknown(String key, List<String> missing) {
        if (missing.isEmpty()) {
            return;
        }

        // Unknown ids found in this built-in set are only counted at debug level; the rest are
        // treated as user entries and get a warning.
        var builtinIds = AntiSeatConfigFile.builtinEntityIds();
        List<String> userMissing = new ArrayList<>();
        int skippedBuiltin = 0;

        for (String id : missing) {
            if (builtinIds.contains(id)) {
                skippedBuiltin++;
            } else {
                userMissing.add(id);
            }
        }

        if (skippedBuiltin > 0) {
            DebugLogger.debug(
                    "[AntiSeat] {}: skipped {} built-in entry(ies) whose mods are not installed",
                    key,
                    skippedBuiltin
            );
        }

        if (userMissing.isEmpty()) {
            return;
        }

        // Example: 15 unknown ids print the first 12 followed by " ... (+3)".
        String sample = userMissing.size() <= MAX_WARN_IDS
                ? String.join(", ", userMissing)
                : String.join(", ", userMissing.subList(0, MAX_WARN_IDS)) + " ... (+" + (userMissing.size() - MAX_WARN_IDS) + ")";
        DebugLogger.warn(
                "[AntiSeat] {}: {} unknown entry(ies) ignored: {}",
                key,
                userMissing.size(),
                sample
        );
    }

    /**
     * Switches for one snapshot. whitelistMode decides whether listed sit targets are exempt
     * (true) or are the only ones blocked (false).
     */
    public record Options(
            boolean ignoreLivingTarget,
            boolean removeSeatEntity,
            boolean destroySeatBlock,
            boolean dropSeatBlock,
            boolean whitelistMode
    ) {

        /**
         * Base values: living seats ignored, seat entities removed, seat blocks neither destroyed
         * nor dropped, whitelist mode.
         */
        public static final Options DEFAULT = new Options(true, true, false, false, true);

        /**
         * Each null patch field keeps this record's value, so a patch that sets one option changes
         * only that option.
         */
        public Options with(AntiSeatJsonParser.OptionsPatch patch) {
            if (patch == null || patch.isEmpty()) {
                return this;
            }

            // Any mode string other than exactly "WHITELIST" selects blacklist.
            return new Options(
                    patch.ignoreLivingTarget() != null ? patch.ignoreLivingTarget() : ignoreLivingTarget,
                    patch.removeSeatEntity() != null ? patch.removeSeatEntity() : removeSeatEntity,
                    patch.destroySeatBlock() != null ? patch.destroySeatBlock() : destroySeatBlock,
                    patch.dropSeatBlock() != null ? patch.dropSeatBlock() : dropSeatBlock,
                    patch.sitTargetMode() != null ? "WHITELIST".equals(patch.sitTargetMode()) : whitelistMode
            );
        }

        public String modeName() {
            return whitelistMode ? "WHITELIST" : "BLACKLIST";
        }
    }

    /**
     * Immutable snapshot. Each match target is a set of direct entries plus a tag list, checked in
     * that order.
     */
    public record Rules(
            Options options,
            Set<EntityType<?>> antiRiders,
            List<TagKey<EntityType<?>>> antiRiderTags,
            Set<Block> sitBlocks,
            List<TagKey<Block>> sitBlockTags,
            Set<EntityType<?>> sitEntities,
            List<TagKey<EntityType<?>>> sitEntityTags,
            int datapackEntries
    ) {

        /**
         * The direct-type set is checked first; tags are then tried one by one until one matches.
         */
        public boolean isAntiRider(Entity rider) {
            EntityType<?> type = rider.m_6095_();
            if (antiRiders.contains(type)) {
                return true;
            }
            for (TagKey<EntityType<?>> tag : antiRiderTags) {
                if (type.m_204039_(tag)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A seat counts as listed by its entity type, by one of its type's tags, or by a listed
         * block found through matchedSitBlockPos.
         */
        public boolean isSitTargetListed(Entity seat, Level level) {
            EntityType<?> seatType = seat.m_6095_();
            if (sitEntities.contains(seatType)) {
                return true;
            }
            for (TagKey<EntityType<?>> tag : sitEntityTags) {
                if (seatType.m_204039_(tag)) {
                    return true;
                }
            }
            return matchedSitBlockPos(seat, level) != null;
        }

        /**
         * Example with DEFAULT options (whitelist, ignore living): an unlisted non-living seat
         * gives true != false, so it is blocked; a listed seat gives false; an unlisted
         * LivingEntity returns false early. In blacklist mode only listed seats return true.
         */
        public boolean shouldAnti(Entity seat, Level level) {
            boolean listed = isSitTargetListed(seat, level);
            if (!listed && options.ignoreLivingTarget() && seat instanceof LivingEntity) {
                return false;
            }
            return options.whitelistMode() != listed;
        }

        /**
         * Tries m_20097_(), then m_20183_(), then belowPos from m_7495_(), skipping any position
         * equal to one already tried, and returns the first that holds a listed block.
         */
        public BlockPos matchedSitBlockPos(Entity seat, Level level) {
            BlockPos onPos = seat.m_20097_();
            if (isBlockListed(level.m_8055_(onPos))) {
                return onPos;
            }
            BlockPos feetPos = seat.m_20183_();
            if (!feetPos.equals(onPos) && isBlockListed(level.m_8055_(feetPos))) {
                return feetPos;
            }
            BlockPos belowPos = feetPos.m_7495_();
            if (!belowPos.equals(onPos) && !belowPos.equals(feetPos) && isBlockListed(level.m_8055_(belowPos))) {
                return belowPos;
            }
            return null;
        }

        /**
         * Each tag adds one to the count, however many types it covers; the same holds for the two
         * counts below, all logged by build().
         */
        public int antiRiderCount() {
            return antiRiders.size() + antiRiderTags.size();
        }

        public int sitBlockCount() {
            return sitBlocks.size() + sitBlockTags.size();
        }

        public int sitEntityCount() {
            return sitEntities.size() + sitEntityTags.size();
        }

        /**
         * A state for which m_60795_() is true never matches, even if a listed tag would include
         * it.
         */
        private boolean isBlockListed(BlockState state) {
            if (state.m_60795_()) {
                return false;
            }
            if (sitBlocks.contains(state.m_60734_())) {
                return true;
            }
            for (TagKey<Block> tag : sitBlockTags) {
                if (state.m_204336_(tag)) {
                    return true;
                }
            }
            return false;
        }
    }
}

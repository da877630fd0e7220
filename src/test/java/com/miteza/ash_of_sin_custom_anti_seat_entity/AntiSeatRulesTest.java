/*
 * Tests the rule object directly, using fixture entity types and blocks on a stub level: which
 * riders and seats it stops, where it finds a seat block, and what a scheduled cleanup does once
 * the server runs its queued tasks. The last test instead starts a Game in a temp folder and sends
 * mount events straight to the handler, checking the cases it must leave alone.
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miteza.ash_of_sin_custom_anti_seat_entity.event.AshOfSinCustomAntiSeatEntityEvent;
import com.miteza.ash_of_sin_custom_anti_seat_entity.util.AntiSeatRules;
import com.miteza.ash_of_sin_custom_anti_seat_entity.util.AntiSeatRules.Options;
import com.miteza.ash_of_sin_custom_anti_seat_entity.util.AntiSeatRules.Rules;

import java.nio.file.Path;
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
import net.minecraftforge.event.entity.EntityMountEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntiSeatRulesTest {

    private static final TagKey<EntityType<?>> VILLAGERS = TagKey.m_203882_(Registries.f_256939_, id("minecraft:villagers"));
    private static final TagKey<EntityType<?>> CHAIRS = TagKey.m_203882_(Registries.f_256939_, id("seats:chairs"));
    private static final TagKey<Block> STAIRS = TagKey.m_203882_(Registries.f_256747_, id("minecraft:stairs"));
    /**
     * Villager carries the villagers tag and chair the chairs tag. Boat and stone carry no tags,
     * so they can match only by id.
     */
    private static final EntityType<?> VILLAGER = new EntityType<>(id("minecraft:villager"), Set.of(VILLAGERS));
    private static final EntityType<?> CHAIR = new EntityType<>(id("seats:chair"), Set.of(CHAIRS));
    private static final EntityType<?> BOAT = new EntityType<>(id("minecraft:boat"), Set.of());
    private static final Block OAK_STAIRS = new Block(id("minecraft:oak_stairs"), Set.of(STAIRS));
    private static final Block STONE = new Block(id("minecraft:stone"), Set.of());
    private static final BlockPos FEET = new BlockPos(0, 64, 0);

    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel level = new ServerLevel(server);

    private static ResourceLocation id(String text) {
        return ResourceLocation.m_135820_(text);
    }

    /**
     * Builds rules that name villagers by tag as riders, stone by id and stairs by tag as seat
     * blocks, and chairs by tag as seat entities. Only the options change between tests.
     */
    private static Rules rules(Options options) {
        return new Rules(options, Set.of(), List.of(VILLAGERS), Set.of(STONE), List.of(STAIRS),
                Set.of(), List.of(CHAIRS), 0);
    }

    @Test
    void blacklistStopsListedSeatsOnlyAndUnlistedLivingSeatsCountWhenNotIgnored() {
        // The two option sets differ in their first and last flags, and the checks below show what
        // each does to a chair, a boat and a living villager used as seats.
        Rules blacklist = rules(new Options(true, true, false, false, false));
        Rules livingCounts = rules(new Options(false, true, false, false, true));
        Entity boat = new Entity(BOAT, FEET);

        // The boat has no villagers tag, so it is not a rider.
        assertFalse(blacklist.isAntiRider(boat));
        // Under blacklist, the chair, listed through its tag, is stopped, while the unlisted boat
        // passes.
        assertTrue(blacklist.shouldAnti(new Entity(CHAIR, FEET), level));
        assertFalse(blacklist.shouldAnti(boat, level));
        // Under livingCounts, an unlisted living villager used as the seat is stopped.
        assertTrue(livingCounts.shouldAnti(new LivingEntity(VILLAGER, FEET), level));
    }

    @Test
    void seatBlocksAreLookedForBelowTheSeatThenAtItsFeetByIdOrTag() {
        Rules rules = rules(Options.DEFAULT);
        Entity boat = new Entity(BOAT, FEET);
        // Nothing has been placed yet, so no seat block is found.
        assertNull(rules.matchedSitBlockPos(boat, level));

        level.setBlock(FEET, new BlockState(OAK_STAIRS));
        // The oak stairs at the seat's own position match through the stairs tag.
        assertEquals(FEET, rules.matchedSitBlockPos(boat, level));

        level.setBlock(FEET.m_7495_(), new BlockState(STONE));
        // Stone below the seat matches by id and is reported ahead of the stairs still at the
        // seat's feet.
        assertEquals(FEET.m_7495_(), rules.matchedSitBlockPos(boat, level));
    }

    @Test
    void cleanupSparesOccupiedAndLivingSeatsAndFollowsTheBlockOptions() {
        level.setBlock(FEET.m_7495_(), new BlockState(STONE));
        Entity occupied = new Entity(BOAT, FEET);
        occupied.m_20197_().add(new Entity(CHAIR, FEET));
        // An occupied seat and a living seat, both with every flag on: neither is removed, and the
        // stone below stays.
        AntiSeatRules.scheduleCleanup(rules(new Options(true, true, true, true, true)), occupied, level);
        Entity living = new LivingEntity(VILLAGER, FEET);
        AntiSeatRules.scheduleCleanup(rules(new Options(true, true, true, true, true)), living, level);
        // scheduleCleanup only queues the work, so nothing changes until the server runs its
        // tasks.
        server.runTasks();
        assertFalse(occupied.m_213877_());
        assertFalse(living.m_213877_());
        assertFalse(level.m_8055_(FEET.m_7495_()).m_60795_());

        Entity boat = new Entity(BOAT, FEET);
        // With the second and fourth flags off, the boat is kept and the block below is cleared
        // with no drops.
        AntiSeatRules.scheduleCleanup(rules(new Options(true, false, true, false, true)), boat, level);
        server.runTasks();
        assertFalse(boat.m_213877_());
        assertTrue(level.m_8055_(FEET.m_7495_()).m_60795_());
        assertTrue(level.drops().isEmpty());
    }

    @Test
    void mountEventLeavesDismountsClientLevelsAndCancelledMountsAlone(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        // The handler is static, so it works from the rules this game's start loaded, under which
        // a villager mounting a boat is cancelled.
        game.rules("{\"anti_seat_entities\": [\"minecraft:villager\"]}");
        game.run("start");
        Entity rider = new Entity(VILLAGER, FEET);
        Entity seat = new Entity(BOAT, FEET);

        EntityMountEvent dismount = new EntityMountEvent(rider, seat, level, false);
        EntityMountEvent onClient = new EntityMountEvent(rider, seat, new Level(true), true);
        EntityMountEvent cancelled = new EntityMountEvent(rider, seat, level, true);
        cancelled.setCanceled(true);
        // The events are, in turn, a dismount, the onClient case and a mount that was cancelled
        // beforehand.
        for (EntityMountEvent event : List.of(dismount, onClient, cancelled)) {
            AshOfSinCustomAntiSeatEntityEvent.onEntityMount(event);
        }
        // Runs any cleanup the handler might have queued, so the seat check below would see it.
        server.runTasks();

        assertFalse(dismount.isCanceled());
        assertFalse(onClient.isCanceled());
        // The seat is still there, so none of the three events scheduled its removal.
        assertFalse(seat.m_213877_());
    }
}

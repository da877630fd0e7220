/*
 * Handles Forge mount events. For a mount that has not yet been cancelled, with a level and both
 * entities present, it asks the current AntiSeatRules whether the rider is barred and the seat is
 * covered. When both checks pass it cancels the mount, schedules seat cleanup and writes a debug
 * line. Dismounts and events that were already cancelled pass through untouched.
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity.event;

import com.miteza.ash_of_sin_custom_anti_seat_entity.util.AntiSeatRules;
import com.miteza.ash_of_sin_lib.log.DebugLogger;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 把反坐垫挂到 Forge 事件总线：服务端取消被禁骑乘者坐上座位的骑乘请求，
 * 并按规则安排清理座位。
 */
@Mod.EventBusSubscriber(modid = "ash_of_sin_custom_anti_seat_entity", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AshOfSinCustomAntiSeatEntityEvent {

    private AshOfSinCustomAntiSeatEntityEvent() {}

    @SubscribeEvent
    public static void onEntityMount(EntityMountEvent event) {
        // Dismount events and mounts already cancelled by another listener are ignored, so cleanup
        // is not scheduled for them.
        if (!event.isMounting() || event.isCanceled()) {
            return;
        }

        Level level = event.getLevel();
        if (level == null || level.m_5776_()) {
            return;
        }

        Entity seat = event.getEntityBeingMounted();
        Entity rider = event.getEntityMounting();
        if (rider == null || seat == null) {
            return;
        }

        // One Rules value serves both checks and the cleanup call.
        AntiSeatRules.Rules rules = AntiSeatRules.rules();
        // The seat check runs only when the rider matches, because the || short-circuits.
        if (!rules.isAntiRider(rider) || !rules.shouldAnti(seat, level)) {
            return;
        }

        // 取消骑乘，并安排清理座位。
        event.setCanceled(true);
        AntiSeatRules.scheduleCleanup(rules, seat, level);

        DebugLogger.info("[AntiSeat] cancelled mount: rider={} seat={} pos={}",
                EntityType.m_20613_(rider.m_6095_()),
                EntityType.m_20613_(seat.m_6095_()),
                seat.m_20183_());
    }
}

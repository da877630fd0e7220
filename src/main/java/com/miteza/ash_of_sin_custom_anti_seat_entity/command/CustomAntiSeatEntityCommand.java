/*
 * Registers a command tree under ashofsin with a case node whose info and reload children both
 * reply with the same five rule figures: mode name, anti-rider count, sit-block count, sit-entity
 * count and datapack entries. Running case on its own behaves like info. reload first rebuilds the
 * rules through AntiSeatRules.reload, tagged "command", and then reports them, while info only
 * reads the current AntiSeatRules.rules().
 */
package com.miteza.ash_of_sin_custom_anti_seat_entity.command;

import com.miteza.ash_of_sin_custom_anti_seat_entity.util.AntiSeatRules;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** {@code /ashofsin case reload|info} — reloads and inspects the anti-seat rules; requires permission level 4. */
@Mod.EventBusSubscriber(modid = "ash_of_sin_custom_anti_seat_entity", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CustomAntiSeatEntityCommand {

    private static final String ROOT = "ashofsin";
    private static final String NODE = "case";

    private CustomAntiSeatEntityCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        // The check with 4 sits on the case node, not on the root, and the root has no executes of
        // its own, so running it alone does nothing.
        event.getDispatcher().register(Commands.m_82127_(ROOT)
                .requires(source -> source.m_6761_(0))
                .then(Commands.m_82127_(NODE)
                        .requires(source -> source.m_6761_(4))
                        .executes(context -> info(context.getSource()))
                        .then(Commands.m_82127_("info").executes(context -> info(context.getSource())))
                        .then(Commands.m_82127_("reload").executes(context -> reload(context.getSource())))));
    }

    private static int reload(final CommandSourceStack source) {
        AntiSeatRules.Rules rules = AntiSeatRules.reload("command");
        // This reply differs from info only in its translation key and in the boolean second
        // argument, which is true here and false in info.
        source.m_288197_(() -> Component.m_237110_("command.ash_of_sin_custom_anti_seat_entity.reload",
                rules.options().modeName(),
                rules.antiRiderCount(),
                rules.sitBlockCount(),
                rules.sitEntityCount(),
                rules.datapackEntries()), true);
        return 1;
    }

    private static int info(final CommandSourceStack source) {
        AntiSeatRules.Rules rules = AntiSeatRules.rules();
        source.m_288197_(() -> Component.m_237110_("command.ash_of_sin_custom_anti_seat_entity.info",
                rules.options().modeName(),
                rules.antiRiderCount(),
                rules.sitBlockCount(),
                rules.sitEntityCount(),
                rules.datapackEntries()), false);
        return 1;
    }
}

// Stand-in for the game's CommandSourceStack (the game can't be had here): who runs a command, with
// a permission level and an output for the replies.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {

    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(int permissionLevel, Consumer<Component> output) {
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** Whether it has the permission level. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** Sends the reply to its output. */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        output.accept(message.get());
    }
}

// Stand-in for the command library's LiteralArgumentBuilder (the library can't be had here): a
// literal command node with its requirement, its command and its children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public final class LiteralArgumentBuilder<S> {

    private final String literal;
    private final Map<String, LiteralArgumentBuilder<S>> children = new LinkedHashMap<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public LiteralArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        children.put(child.literal, child);
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /**
     * Walks {@code words} from {@code index} on through this node's children and runs the command
     * of the node they end on. Refuses a node whose requirement fails, a word that matches no node
     * and an end on a node with no command.
     */
    public int walk(String[] words, int index, S source) {
        if (!requirement.test(source)) {
            throw new IllegalArgumentException("no permission for '" + literal + "'");
        }
        if (index == words.length) {
            if (command == null) {
                throw new IllegalArgumentException("incomplete command");
            }
            return command.run(new CommandContext<>(source));
        }
        LiteralArgumentBuilder<S> child = children.get(words[index]);
        if (child == null) {
            throw new IllegalArgumentException("unknown command word '" + words[index] + "'");
        }
        return child.walk(words, index + 1, source);
    }
}

// Stand-in for the command library's CommandDispatcher (the library can't be had here): holds the
// registered literal nodes and runs typed commands through them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public final class CommandDispatcher<S> {

    private final LiteralArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /**
     * host: runs {@code input} (words split by spaces, no leading slash) as {@code source} and
     * returns the command's result; throws IllegalArgumentException when it is refused.
     */
    public int execute(String input, S source) {
        String trimmed = input.trim();
        return root.walk(trimmed.isEmpty() ? new String[0] : trimmed.split(" +"), 0, source);
    }
}

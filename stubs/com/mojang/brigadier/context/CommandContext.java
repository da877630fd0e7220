// Stand-in for the command library's CommandContext (the library can't be had here): the running
// command's source.
package com.mojang.brigadier.context;

public final class CommandContext<S> {

    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}

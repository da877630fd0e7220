// Stand-in for the command library's Command (the library can't be had here): what a node runs.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {

    int run(CommandContext<S> context);
}

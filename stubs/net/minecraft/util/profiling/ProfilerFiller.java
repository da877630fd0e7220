// Stand-in for the game's ProfilerFiller (the game can't be had here): nothing of it is called.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}

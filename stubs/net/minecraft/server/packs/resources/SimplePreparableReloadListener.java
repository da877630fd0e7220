// Stand-in for the game's SimplePreparableReloadListener (the game can't be had here): a datapack
// reload in two steps, prepare then apply.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> {

    private static final ProfilerFiller PROFILER = new ProfilerFiller() {
    };

    /** Prepares off the server thread. */
    protected abstract T m_5944_(ResourceManager manager, ProfilerFiller profiler);

    /** Applies what was prepared. */
    protected abstract void m_5787_(T prepared, ResourceManager manager, ProfilerFiller profiler);

    /** host: runs prepare, then apply. */
    public final void reload(ResourceManager manager) {
        m_5787_(m_5944_(manager, PROFILER), manager, PROFILER);
    }
}

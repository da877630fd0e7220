// Stand-in for the mod loader's AddReloadListenerEvent (the loader can't be had here): collects the
// datapack reload listeners that mods add.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.SimplePreparableReloadListener;

public class AddReloadListenerEvent {

    private final List<SimplePreparableReloadListener<?>> listeners = new ArrayList<>();

    public void addListener(SimplePreparableReloadListener<?> listener) {
        listeners.add(listener);
    }

    /** host: the listeners added. */
    public List<SimplePreparableReloadListener<?>> listeners() {
        return listeners;
    }
}

// Stand-in for the mod loader's IEventBus (the loader can't be had here): a mod's event bus, the
// listeners added to it.
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class IEventBus {

    private final List<Consumer<Object>> listeners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<Object>) listener);
    }

    /** host: posts an event to its listeners. */
    public void post(Object event) {
        listeners.forEach(listener -> listener.accept(event));
    }
}

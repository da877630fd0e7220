// Stand-in for the mod loader's FMLCommonSetupEvent (the loader can't be had here): common setup,
// with work queued for the main thread.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class FMLCommonSetupEvent {

    private final List<Runnable> work = new ArrayList<>();

    public void enqueueWork(Runnable task) {
        work.add(task);
    }

    /** host: runs the queued work on the calling thread, which plays the main thread. */
    public void runWork() {
        work.forEach(Runnable::run);
        work.clear();
    }
}

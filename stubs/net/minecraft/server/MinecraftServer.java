// Stand-in for the game's MinecraftServer (the game's server can't be had here): a queue of tasks
// for the server thread.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Queue;

public class MinecraftServer {

    private final Queue<Runnable> tasks = new ArrayDeque<>();

    /** Queues a task for the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** host: runs the queued tasks on the calling thread, which plays the server thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}

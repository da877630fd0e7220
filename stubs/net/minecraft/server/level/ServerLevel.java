// Stand-in for the game's ServerLevel (the game can't be had here): the server side's level.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {

    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    /** Its server. */
    public MinecraftServer m_7654_() {
        return server;
    }
}

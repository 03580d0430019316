// Stand-in for the host's net.minecraft.client.server.IntegratedServer: the server a singleplayer client runs.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldPath) {
        super(worldPath);
    }
}

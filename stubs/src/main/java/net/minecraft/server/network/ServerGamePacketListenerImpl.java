// Stand-in for the host's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection on the server.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps only the connection and the player; unlike the game's class, it handles no packets.
 */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    public Connection getConnection() {
        return connection;
    }
}

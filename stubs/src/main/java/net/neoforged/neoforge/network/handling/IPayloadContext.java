// Stand-in for the host's net.neoforged.neoforge.network.handling.IPayloadContext: who a payload came
// from, and the receiving side's main thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the sender on the server, the local player on the client. */
    Player player();

    /** The receiving side's connection. */
    Connection connection();

    /** Runs the task on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}

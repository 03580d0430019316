// Stand-in for the host's net.neoforged.neoforge.network.PacketDistributor: sends payloads in process.
// Each payload is encoded with its registered codec, logged with type and size, decoded on the other
// side and handed to the registered handler. A host sets the two ends of the connection with setHost.
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PacketDistributor {
    private static final Logger LOGGER = LoggerFactory.getLogger(PacketDistributor.class);

    private static volatile Host host;

    private PacketDistributor() {
    }

    /** Host side: sets the ends of the in-process connection. */
    public static void setHost(Host newHost) {
        host = newHost;
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload other : payloads) {
            send(player, other);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : host().players()) {
            sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sendServerbound(payload);
        for (CustomPacketPayload other : payloads) {
            sendServerbound(other);
        }
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.Entry<?> entry = entry(NetworkRegistry.clientbound(payload.type().id()), payload);
        ByteBuf bytes = encode(entry, payload, player);
        LOGGER.info("Payload {} sent to player {} ({} bytes)", payload.type().id(), player.getUUID(), bytes.readableBytes());
        Endpoint client = host().client(player);
        if (client != null) {
            receive(entry, bytes, client, "client");
        }
    }

    private static void sendServerbound(CustomPacketPayload payload) {
        NetworkRegistry.Entry<?> entry = entry(NetworkRegistry.serverbound(payload.type().id()), payload);
        Endpoint server = host().server();
        if (server == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: not connected");
        }
        ByteBuf bytes = encode(entry, payload, server.player());
        LOGGER.info("Payload {} sent to the server ({} bytes)", payload.type().id(), bytes.readableBytes());
        receive(entry, bytes, server, "server");
    }

    private static NetworkRegistry.Entry<?> entry(NetworkRegistry.Entry<?> entry, CustomPacketPayload payload) {
        if (entry == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for this direction");
        }
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> ByteBuf encode(NetworkRegistry.Entry<T> entry, CustomPacketPayload payload,
            Player player) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
        entry.codec().encode(buffer, (T) payload);
        return buffer;
    }

    private static <T extends CustomPacketPayload> void receive(NetworkRegistry.Entry<T> entry, ByteBuf bytes, Endpoint end,
            String side) {
        int size = bytes.readableBytes();
        T payload = entry.codec().decode(new RegistryFriendlyByteBuf(bytes, end.player().level().registryAccess()));
        LOGGER.info("Payload {} received on the {} ({} bytes)", entry.type().id(), side, size);
        Context context = new Context(end);
        if (entry.thread() == HandlerThread.MAIN) {
            end.mainThread().execute(() -> entry.handler().handle(payload, context));
        } else {
            entry.handler().handle(payload, context);
        }
    }

    private static Host host() {
        Host current = host;
        if (current == null) {
            throw new IllegalStateException("No network host set");
        }
        return current;
    }

    /** One end of the in-process connection: its player, its connection and its main thread. */
    public record Endpoint(Player player, Connection connection, Executor mainThread) {
    }

    /** What a host provides: the server's players and the receiving end for each direction. */
    public interface Host {
        List<ServerPlayer> players();

        /** The client end that receives what is sent to this player, or null when it has none. */
        Endpoint client(ServerPlayer player);

        /** The server end that receives what this client sends, or null when not connected. */
        Endpoint server();
    }

    private record Context(Endpoint end) implements IPayloadContext {
        @Override
        public Player player() {
            return end.player();
        }

        @Override
        public Connection connection() {
            return end.connection();
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return CompletableFuture.runAsync(task, end.mainThread());
        }
    }
}

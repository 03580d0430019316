// Stand-in for the host's payload registry: each payload type with its codec and handler, per direction,
// as registered through PayloadRegistrar.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Entry<?>> CLIENTBOUND = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Entry<?>> SERVERBOUND = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static void register(boolean toClient, Entry<?> entry) {
        Map<ResourceLocation, Entry<?>> map = toClient ? CLIENTBOUND : SERVERBOUND;
        if (map.putIfAbsent(entry.type().id(), entry) != null) {
            throw new IllegalStateException("Payload " + entry.type().id() + " is already registered "
                    + (toClient ? "to the client" : "to the server"));
        }
    }

    /** The registration for payloads of this type sent to the client, or null. */
    public static Entry<?> clientbound(ResourceLocation id) {
        return CLIENTBOUND.get(id);
    }

    /** The registration for payloads of this type sent to the server, or null. */
    public static Entry<?> serverbound(ResourceLocation id) {
        return SERVERBOUND.get(id);
    }

    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            HandlerThread thread, String version) {
    }
}

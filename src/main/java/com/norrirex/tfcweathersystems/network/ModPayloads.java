/*
 * Wires the mod's payloads into NeoForge networking: register attaches registerPayloads to the mod
 * event bus and then calls PlayerWeatherSyncTracker.register. registerPayloads registers one
 * serverbound cloud preference type, whose handler passes the payload to PlayerWeatherSyncTracker,
 * and four clientbound weather types. On the client distribution, the clientbound handlers queue
 * ClientWeatherPayloadHandler.handle onto the main thread together with the sending connection. On
 * a dedicated server, the same types and codecs are registered, but their handler only logs an
 * error.
 */
package com.norrirex.tfcweathersystems.network;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.ClientWeatherPayloadHandler;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModPayloads {
    private ModPayloads() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(ModPayloads::registerPayloads);
        PlayerWeatherSyncTracker.register();
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar is versioned with NetworkProtocol.VERSION, so both sides register every
        // payload below under the same version string.
        PayloadRegistrar registrar = event.registrar(NetworkProtocol.VERSION);
        // This handler runs directly on the network thread without enqueueWork. It only forwards
        // the payload with the player's UUID and connection and does no game-state work itself.
        registrar.executesOn(HandlerThread.NETWORK).playToServer(
                CloudPreferencesPayload.TYPE,
                CloudPreferencesPayload.STREAM_CODEC,
                (payload, context) -> {
                    Player candidate = context.player();
                    // context.player() is typed as Player, and the pattern check skips anything
                    // that is not a ServerPlayer, so preferences are forwarded only for
                    // server-side players.
                    if (candidate instanceof ServerPlayer player) {
                        PlayerWeatherSyncTracker.offerCloudPreference(
                                player.getUUID(), context.connection(), payload);
                    }
                });
        // Only this branch references ClientWeatherPayloadHandler, so the dedicated server path
        // below never calls it.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            registrar.playToClient(
                    WeatherSnapshotPayload.TYPE,
                    WeatherSnapshotPayload.STREAM_CODEC,
                    (payload, context) -> {
                        // The connection is read here and captured, so the queued task receives
                        // the connection the payload arrived on.
                        Connection sender = context.connection();
                        // enqueueWork defers handling to the main thread. The delta, correction
                        // and debug payloads below repeat the same pattern.
                        context.enqueueWork(() -> ClientWeatherPayloadHandler.handle(sender, payload));
                    });
            registrar.playToClient(
                    WeatherDeltaPayload.TYPE,
                    WeatherDeltaPayload.STREAM_CODEC,
                    (payload, context) -> {
                        Connection sender = context.connection();
                        context.enqueueWork(() -> ClientWeatherPayloadHandler.handle(sender, payload));
                    });
            registrar.playToClient(
                    WeatherCorrectionPayload.TYPE,
                    WeatherCorrectionPayload.STREAM_CODEC,
                    (payload, context) -> {
                        Connection sender = context.connection();
                        context.enqueueWork(() -> ClientWeatherPayloadHandler.handle(sender, payload));
                    });
            registrar.playToClient(
                    WeatherDebugPayload.TYPE,
                    WeatherDebugPayload.STREAM_CODEC,
                    (payload, context) -> {
                        Connection sender = context.connection();
                        context.enqueueWork(() -> ClientWeatherPayloadHandler.handle(sender, payload));
                    });
        } else {
            // The server still registers each clientbound type with its codec. Receiving one here
            // only reaches the logging handler.
            registrar.playToClient(
                    WeatherSnapshotPayload.TYPE,
                    WeatherSnapshotPayload.STREAM_CODEC,
                    ModPayloads::unexpectedClientboundReception);
            registrar.playToClient(
                    WeatherDeltaPayload.TYPE,
                    WeatherDeltaPayload.STREAM_CODEC,
                    ModPayloads::unexpectedClientboundReception);
            registrar.playToClient(
                    WeatherCorrectionPayload.TYPE,
                    WeatherCorrectionPayload.STREAM_CODEC,
                    ModPayloads::unexpectedClientboundReception);
            registrar.playToClient(
                    WeatherDebugPayload.TYPE,
                    WeatherDebugPayload.STREAM_CODEC,
                    ModPayloads::unexpectedClientboundReception);
        }
    }

    /**
     * Generic so that one method reference fits all four payload types. It logs the payload's
     * class name and otherwise ignores the packet and its context.
     */
    private static <T> void unexpectedClientboundReception(T payload, IPayloadContext context) {
        TFCWeatherSystems.LOGGER.error(
                "Received clientbound weather payload {} on a dedicated server",
                payload.getClass().getName());
    }
}

/*
 * Routes the four weather payload types to the shared client weather state, and drops any payload
 * that did not come over the connection the client is using now. The single-argument overloads
 * pass the current connection as the sender, so they only skip when there is no connection. The
 * two-argument overloads take the connection a packet arrived on, so packets from a closed or
 * replaced connection are ignored.
 */
package com.norrirex.tfcweathersystems.client;

import com.norrirex.tfcweathersystems.network.WeatherCorrectionPayload;
import com.norrirex.tfcweathersystems.network.WeatherDebugPayload;
import com.norrirex.tfcweathersystems.network.WeatherDeltaPayload;
import com.norrirex.tfcweathersystems.network.WeatherSnapshotPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;

public final class ClientWeatherPayloadHandler {
    private ClientWeatherPayloadHandler() {
    }

    /**
     * With no active connection the payload is discarded.
     */
    public static void handle(final WeatherSnapshotPayload payload) {
        final ClientPacketListener current = Minecraft.getInstance().getConnection();
        if (current != null) handle(current.getConnection(), payload);
    }

    public static void handle(final WeatherDeltaPayload payload) {
        final ClientPacketListener current = Minecraft.getInstance().getConnection();
        if (current != null) handle(current.getConnection(), payload);
    }

    public static void handle(final WeatherCorrectionPayload payload) {
        final ClientPacketListener current = Minecraft.getInstance().getConnection();
        if (current != null) handle(current.getConnection(), payload);
    }

    public static void handle(final WeatherDebugPayload payload) {
        final ClientPacketListener current = Minecraft.getInstance().getConnection();
        if (current != null) handle(current.getConnection(), payload);
    }

    /**
     * Applied only when sender is the client's current connection at the time of handling.
     */
    public static void handle(final Connection sender, final WeatherSnapshotPayload payload) {
        if (current(sender)) ClientWeatherState.INSTANCE.apply(payload);
    }

    public static void handle(final Connection sender, final WeatherDeltaPayload payload) {
        if (current(sender)) ClientWeatherState.INSTANCE.apply(payload);
    }

    public static void handle(final Connection sender, final WeatherCorrectionPayload payload) {
        if (current(sender)) ClientWeatherState.INSTANCE.apply(payload);
    }

    public static void handle(final Connection sender, final WeatherDebugPayload payload) {
        if (current(sender)) ClientWeatherState.INSTANCE.apply(payload);
    }

    /**
     * Compares by reference, so a different Connection object fails the check even if it leads to
     * the same server.
     */
    private static boolean current(final Connection sender) {
        final ClientPacketListener active = Minecraft.getInstance().getConnection();
        return active != null && active.getConnection() == sender;
    }
}

/*
 * Records for each server which players have the flag switched on, by UUID: set writes it,
 * isEnabled reads it, and clear drops a server's whole set at once.
 */
package com.norrirex.tfcweathersystems.command;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DebugSubscriptionManager {
    /**
     * Weak keys let a server's entry disappear once the server object is no longer reachable, even
     * if clear is never called.
     */
    private static final Map<MinecraftServer, Set<UUID>> SUBSCRIPTIONS = Collections
            .synchronizedMap(new WeakHashMap<>());

    private DebugSubscriptionManager() {
    }

    public static void set(ServerPlayer player, boolean enabled) {
        // The server's set is created on first use, so even a call that disables a player who was
        // never added leaves an empty set behind.
        Set<UUID> players = SUBSCRIPTIONS.computeIfAbsent(
                player.server, ignored -> Collections.synchronizedSet(new HashSet<>()));

        if (enabled) {
            players.add(player.getUUID());
        } else {
            players.remove(player.getUUID());
        }
    }

    public static boolean isEnabled(ServerPlayer player) {
        Set<UUID> players = SUBSCRIPTIONS.get(player.server);

        return players != null && players.contains(player.getUUID());
    }

    public static void clear(MinecraftServer server) {
        SUBSCRIPTIONS.remove(server);
    }
}

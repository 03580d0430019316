// Stand-in for the host's net.neoforged.neoforge.event.server.ServerStartedEvent: only what the mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent {
}

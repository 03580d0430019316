// Stand-in for the host's net.neoforged.neoforge.event.server.ServerStoppedEvent: only what the mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent {
}

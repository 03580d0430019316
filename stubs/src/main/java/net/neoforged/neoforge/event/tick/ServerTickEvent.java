// Stand-in for the host's net.neoforged.neoforge.event.tick.ServerTickEvent: only what the mod calls.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
}

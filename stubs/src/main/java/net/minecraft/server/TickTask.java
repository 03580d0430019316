// Stand-in for the host's net.minecraft.server.TickTask: only what the mod calls.
package net.minecraft.server;

public class TickTask {
}

// Stand-in for the host's net.neoforged.neoforge.event.level.ChunkWatchEvent: only what the mod calls.
package net.neoforged.neoforge.event.level;

public class ChunkWatchEvent {
}

// Stand-in for the host's net.neoforged.neoforge.event.tick.LevelTickEvent: only what the mod calls.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
}

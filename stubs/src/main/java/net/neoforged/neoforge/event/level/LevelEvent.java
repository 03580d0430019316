// Stand-in for the host's net.neoforged.neoforge.event.level.LevelEvent: only what the mod calls.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
}

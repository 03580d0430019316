// Stand-in for the host's net.neoforged.neoforge.event.entity.player.PlayerEvent: only what the mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
}

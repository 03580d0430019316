// Stand-in for the host's net.neoforged.fml.event.config.ModConfigEvent: only what the mod calls.
package net.neoforged.fml.event.config;

public class ModConfigEvent {
}

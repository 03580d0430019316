// Stand-in for the host's net.neoforged.neoforge.event.RegisterCommandsEvent: only what the mod calls.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}

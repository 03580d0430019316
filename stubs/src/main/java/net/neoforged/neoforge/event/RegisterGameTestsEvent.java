// Stand-in for the host's net.neoforged.neoforge.event.RegisterGameTestsEvent: only what the mod calls.
package net.neoforged.neoforge.event;

public class RegisterGameTestsEvent {
}

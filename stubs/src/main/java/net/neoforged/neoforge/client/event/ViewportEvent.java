// Stand-in for the host's net.neoforged.neoforge.client.event.ViewportEvent: only what the mod calls.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
}

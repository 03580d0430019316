// Stand-in for the host's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent: the client's
// player connecting to and leaving a server.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the client leaves its server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}

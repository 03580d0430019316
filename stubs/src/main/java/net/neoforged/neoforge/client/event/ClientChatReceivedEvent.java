// Stand-in for the host's net.neoforged.neoforge.client.event.ClientChatReceivedEvent: only what the mod calls.
package net.neoforged.neoforge.client.event;

public class ClientChatReceivedEvent {
}

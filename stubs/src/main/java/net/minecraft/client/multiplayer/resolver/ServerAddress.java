// Stand-in for the host's net.minecraft.client.multiplayer.resolver.ServerAddress: only what the mod calls.
package net.minecraft.client.multiplayer.resolver;

public class ServerAddress {
}

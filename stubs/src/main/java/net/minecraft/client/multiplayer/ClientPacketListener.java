// Stand-in for the host's net.minecraft.client.multiplayer.ClientPacketListener: only what the mod calls.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}

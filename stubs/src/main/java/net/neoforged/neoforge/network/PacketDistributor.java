// Stand-in for the host's net.neoforged.neoforge.network.PacketDistributor: only what the mod calls.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}

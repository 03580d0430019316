// Stand-in for the host's net.minecraft.network.protocol.PacketFlow: which way packets travel.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND;
}

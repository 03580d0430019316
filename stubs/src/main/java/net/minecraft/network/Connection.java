// Stand-in for the host's net.minecraft.network.Connection: one network connection; the mod only keeps it
// and compares it by identity.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }
}

// Stand-in for the host's net.minecraft.server.ServerTickRateManager: the server's ticks per second.
package net.minecraft.server;

public class ServerTickRateManager {
    private float tickRate = 20.0F;

    public void setTickRate(float tickRate) {
        this.tickRate = tickRate;
    }
}

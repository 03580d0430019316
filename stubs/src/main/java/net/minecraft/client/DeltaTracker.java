// Stand-in for the host's net.minecraft.client.DeltaTracker: the part of a tick elapsed at this frame.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}

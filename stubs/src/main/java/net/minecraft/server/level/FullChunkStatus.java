// Stand-in for the host's net.minecraft.server.level.FullChunkStatus: only what the mod calls.
package net.minecraft.server.level;

public class FullChunkStatus {
}

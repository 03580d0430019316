// Stand-in for the host's net.minecraft.server.level.ChunkHolder: only what the mod calls.
package net.minecraft.server.level;

public class ChunkHolder {
}

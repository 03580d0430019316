// Stand-in for the host's net.minecraft.world.level.storage.ServerLevelData: only what the mod calls.
package net.minecraft.world.level.storage;

public class ServerLevelData {
}

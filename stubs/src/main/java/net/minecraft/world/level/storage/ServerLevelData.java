// Stand-in for the host's net.minecraft.world.level.storage.ServerLevelData: a server level's data (times and weather
// flags, see LevelData).
package net.minecraft.world.level.storage;

public class ServerLevelData extends LevelData {
}

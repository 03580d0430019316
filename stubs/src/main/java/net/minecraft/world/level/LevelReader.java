// Stand-in for the host's net.minecraft.world.level.LevelReader: only what the mod calls.
package net.minecraft.world.level;

public interface LevelReader {
}

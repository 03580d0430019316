// Stand-in for the host's net.minecraft.world.level.LevelAccessor: only what the mod calls.
package net.minecraft.world.level;

public interface LevelAccessor {
}

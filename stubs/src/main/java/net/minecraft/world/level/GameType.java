// Stand-in for the host's net.minecraft.world.level.GameType: only what the mod calls.
package net.minecraft.world.level;

public class GameType {
}

// Stand-in for the host's net.minecraft.world.level.GameRules: only what the mod calls.
package net.minecraft.world.level;

public class GameRules {
}

// Stand-in for the host's net.minecraft.world.Difficulty: only what the mod calls.
package net.minecraft.world;

public class Difficulty {
}

// Stand-in for the host's net.minecraft.world.level.levelgen.WorldDimensions: only what the mod calls.
package net.minecraft.world.level.levelgen;

public class WorldDimensions {
}

// Stand-in for the host's net.minecraft.world.level.levelgen.WorldOptions: only what the mod calls.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
}

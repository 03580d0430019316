// Stand-in for the host's net.minecraft.world.level.levelgen.presets.WorldPresets: only what the mod calls.
package net.minecraft.world.level.levelgen.presets;

public class WorldPresets {
}

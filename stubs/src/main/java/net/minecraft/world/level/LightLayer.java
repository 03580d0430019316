// Stand-in for the host's net.minecraft.world.level.LightLayer: only what the mod calls.
package net.minecraft.world.level;

public class LightLayer {
}

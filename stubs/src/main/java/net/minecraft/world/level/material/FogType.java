// Stand-in for the host's net.minecraft.world.level.material.FogType: only what the mod calls.
package net.minecraft.world.level.material;

public class FogType {
}

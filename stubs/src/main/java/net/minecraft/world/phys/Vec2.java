// Stand-in for the host's net.minecraft.world.phys.Vec2: only what the mod calls.
package net.minecraft.world.phys;

public class Vec2 {
}

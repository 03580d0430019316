// Stand-in for the host's net.minecraft.core.Direction: only what the mod calls.
package net.minecraft.core;

public class Direction {
}

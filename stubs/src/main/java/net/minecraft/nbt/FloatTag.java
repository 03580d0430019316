// Stand-in for the host's net.minecraft.nbt.FloatTag: only what the mod calls.
package net.minecraft.nbt;

public class FloatTag {
}

// Stand-in for the host's net.minecraft.nbt.DoubleTag: only what the mod calls.
package net.minecraft.nbt;

public class DoubleTag {
}

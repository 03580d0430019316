// Stand-in for the host's net.minecraft.nbt.NumericTag: only what the mod calls.
package net.minecraft.nbt;

public class NumericTag {
}

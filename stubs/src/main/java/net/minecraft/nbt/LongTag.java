// Stand-in for the host's net.minecraft.nbt.LongTag: only what the mod calls.
package net.minecraft.nbt;

public class LongTag {
}

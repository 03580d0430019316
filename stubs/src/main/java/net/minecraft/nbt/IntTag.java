// Stand-in for the host's net.minecraft.nbt.IntTag: only what the mod calls.
package net.minecraft.nbt;

public class IntTag {
}

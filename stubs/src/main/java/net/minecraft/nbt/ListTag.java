// Stand-in for the host's net.minecraft.nbt.ListTag: only what the mod calls.
package net.minecraft.nbt;

public class ListTag {
}

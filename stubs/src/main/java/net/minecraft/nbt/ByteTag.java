// Stand-in for the host's net.minecraft.nbt.ByteTag: only what the mod calls.
package net.minecraft.nbt;

public class ByteTag {
}

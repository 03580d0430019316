// Stand-in for the host's net.minecraft.nbt.NbtAccounter: only what the mod calls.
package net.minecraft.nbt;

public class NbtAccounter {
}

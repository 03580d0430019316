// Stand-in for the host's net.minecraft.nbt.NbtOps: only what the mod calls.
package net.minecraft.nbt;

public class NbtOps {
}

// Stand-in for the host's net.minecraft.nbt.NbtIo: only what the mod calls.
package net.minecraft.nbt;

public class NbtIo {
}

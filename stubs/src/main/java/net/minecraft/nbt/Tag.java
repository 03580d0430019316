// Stand-in for the host's net.minecraft.nbt.Tag: only what the mod calls.
package net.minecraft.nbt;

public interface Tag {
}

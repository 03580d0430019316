// Stand-in for the host's net.minecraft.core.HolderLookup: only what the mod calls.
package net.minecraft.core;

public class HolderLookup {
}

// Stand-in for the host's net.minecraft.util.Mth: only what the mod calls.
package net.minecraft.util;

public class Mth {
}

// Stand-in for the host's net.neoforged.fml.common.Mod: only what the mod calls.
package net.neoforged.fml.common;

public @interface Mod {
}

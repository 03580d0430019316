// Stand-in for the host's net.minecraft.core.registries.Registries: only what the mod calls.
package net.minecraft.core.registries;

public class Registries {
}

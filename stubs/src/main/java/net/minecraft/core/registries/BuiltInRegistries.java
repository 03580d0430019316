// Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries: only what the mod calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}

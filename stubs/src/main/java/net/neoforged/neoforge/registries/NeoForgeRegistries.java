// Stand-in for the host's net.neoforged.neoforge.registries.NeoForgeRegistries: only what the mod calls.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
}

// Stand-in for the host's net.neoforged.fml.config.ModConfig: only what the mod calls.
package net.neoforged.fml.config;

public class ModConfig {
}

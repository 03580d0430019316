// Stand-in for the host's net.neoforged.fml.ModContainer: only what the mod calls.
package net.neoforged.fml;

public class ModContainer {
}

// Stand-in for the host's net.dries007.tfc.client.overworld.LevelRendererExtension: only what the mod calls.
package net.dries007.tfc.client.overworld;

public class LevelRendererExtension {
}

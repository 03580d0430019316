// Stand-in for the host's net.dries007.tfc.world.TFCChunkGenerator: only what the mod calls.
package net.dries007.tfc.world;

public class TFCChunkGenerator {
}

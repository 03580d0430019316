// Stand-in for the host's net.dries007.tfc.world.chunkdata.ChunkData: only what the mod calls.
package net.dries007.tfc.world.chunkdata;

public class ChunkData {
}

// Stand-in for the host's net.dries007.tfc.world.chunkdata.ForestType: only what the mod calls.
package net.dries007.tfc.world.chunkdata;

public class ForestType {
}

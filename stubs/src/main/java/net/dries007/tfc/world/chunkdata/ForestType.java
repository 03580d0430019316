// Stand-in for the host's net.dries007.tfc.world.chunkdata.ForestType: how wooded a chunk is.
package net.dries007.tfc.world.chunkdata;

public enum ForestType {
    NONE, GRASSLAND, SPARSE, EDGE, NORMAL, OLD_GROWTH
}

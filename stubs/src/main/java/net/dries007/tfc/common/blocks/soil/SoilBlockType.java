// Stand-in for the host's net.dries007.tfc.common.blocks.soil.SoilBlockType: the TFC soil blocks and soil variants the mod places.
package net.dries007.tfc.common.blocks.soil;

public enum SoilBlockType {
    DIRT;

    public enum Variant {
        LOAM
    }
}

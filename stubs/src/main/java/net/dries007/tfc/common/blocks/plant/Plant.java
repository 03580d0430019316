// Stand-in for the host's net.dries007.tfc.common.blocks.plant.Plant: the TFC plants the mod places.
package net.dries007.tfc.common.blocks.plant;

public enum Plant {
    BLUEGRASS
}

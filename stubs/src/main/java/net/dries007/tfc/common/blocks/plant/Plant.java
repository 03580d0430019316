// Stand-in for the host's net.dries007.tfc.common.blocks.plant.Plant: only what the mod calls.
package net.dries007.tfc.common.blocks.plant;

public class Plant {
}

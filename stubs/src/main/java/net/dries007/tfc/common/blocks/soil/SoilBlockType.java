// Stand-in for the host's net.dries007.tfc.common.blocks.soil.SoilBlockType: only what the mod calls.
package net.dries007.tfc.common.blocks.soil;

public class SoilBlockType {
}

// Stand-in for the host's net.dries007.tfc.common.blocks.SnowPileBlock: only what the mod calls.
package net.dries007.tfc.common.blocks;

public class SnowPileBlock {
}

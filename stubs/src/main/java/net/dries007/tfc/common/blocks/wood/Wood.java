// Stand-in for the host's net.dries007.tfc.common.blocks.wood.Wood: only what the mod calls.
package net.dries007.tfc.common.blocks.wood;

public class Wood {
}

// Stand-in for the host's net.dries007.tfc.common.blocks.wood.ILeavesBlock: only what the mod calls.
package net.dries007.tfc.common.blocks.wood;

public interface ILeavesBlock {
}

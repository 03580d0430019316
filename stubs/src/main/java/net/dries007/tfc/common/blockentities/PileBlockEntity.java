// Stand-in for the host's net.dries007.tfc.common.blockentities.PileBlockEntity: only what the mod calls.
package net.dries007.tfc.common.blockentities;

public class PileBlockEntity {
}

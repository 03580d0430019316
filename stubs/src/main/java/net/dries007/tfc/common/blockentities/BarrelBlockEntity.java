// Stand-in for the host's net.dries007.tfc.common.blockentities.BarrelBlockEntity: only what the mod calls.
package net.dries007.tfc.common.blockentities;

public class BarrelBlockEntity {
}

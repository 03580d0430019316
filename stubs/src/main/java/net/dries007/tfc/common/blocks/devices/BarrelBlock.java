// Stand-in for the host's net.dries007.tfc.common.blocks.devices.BarrelBlock: only what the mod calls.
package net.dries007.tfc.common.blocks.devices;

public class BarrelBlock {
}

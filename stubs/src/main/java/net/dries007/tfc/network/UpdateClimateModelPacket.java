// Stand-in for the host's net.dries007.tfc.network.UpdateClimateModelPacket: only what the mod calls.
package net.dries007.tfc.network;

public class UpdateClimateModelPacket {
}

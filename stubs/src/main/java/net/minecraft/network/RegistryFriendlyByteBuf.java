// Stand-in for the host's net.minecraft.network.RegistryFriendlyByteBuf: only what the mod calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}

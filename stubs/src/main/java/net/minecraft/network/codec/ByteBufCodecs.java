// Stand-in for the host's net.minecraft.network.codec.ByteBufCodecs: only what the mod calls.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
